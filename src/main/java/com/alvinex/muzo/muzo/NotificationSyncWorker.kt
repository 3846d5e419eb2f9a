/*
 * Periodically pulls notifications from the configured Muzo API in the background and hands them
 * to NotificationDispatcher. schedule enqueues one unique 15-minute periodic job that runs only
 * while a network is connected. Each run of doWork, on the IO dispatcher, makes sure the
 * notification channel exists, builds its own Ktor client, fetches the notification list and
 * passes it on, then closes the client.
 */
package com.alvinex.muzo.muzo

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.alvinex.muzo.CarmenApp
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.serialization.kotlinx.json.json
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.AppLog

class NotificationSyncWorker(
    private val appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        /**
         * Unique work name; with KEEP, calling schedule again leaves an already enqueued job in
         * place instead of replacing it.
         */
        private const val WORK_NAME = "MuzoNotificationSyncWork"

        fun schedule(context: Context) {
            // Scheduling errors are only logged, so callers never see an exception from schedule.
            runCatching {
                val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

                val syncRequest = PeriodicWorkRequestBuilder<NotificationSyncWorker>(
                    15, TimeUnit.MINUTES
                ).setConstraints(constraints)
                    .build()

                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    WORK_NAME,
                    ExistingPeriodicWorkPolicy.KEEP,
                    syncRequest
                )
            }.onFailure {
                AppLog.log("NotificationSyncWorker", "Failed to schedule periodic sync work: ${it.message}", true)
            }
        }
    }

    override suspend fun doWork(): Result {
        return withContext(Dispatchers.IO) {
            // Runs before the fetch on every run, so the channel exists before any notification is
            // processed.
            NotificationDispatcher.createNotificationChannel(appContext)

            val client = HttpClient {
                install(ContentNegotiation) {
                    json(MuzoClient.json)
                }
                install(HttpTimeout) {
                    connectTimeoutMillis = 15000
                    requestTimeoutMillis = 20000
                    socketTimeoutMillis = 20000
                }
            }

            try {
                // The URL is read on each run, so a settings change takes effect on the next run.
                // Trimming the trailing slash turns "base/" into "base/api/notifications" rather
                // than a double slash.
                val apiUrl = (appContext as CarmenApp).container.settings.muzoApiUrl.value
                val url = "${apiUrl.trimEnd('/')}/api/notifications"
                val response = client.get(url).body<NotificationsResponse>()
                NotificationDispatcher.processNotifications(appContext, response.notifications)
                Result.success()
            } catch (e: Exception) {
                AppLog.log("NotificationSyncWorker", "Background notification sync failed: ${e.message}", true)
                Result.retry()
            } finally {
                // Closing in finally releases the client on both success and failure.
                client.close()
            }
        }
    }
}
