/*
 * Runs queued song downloads one at a time inside a foreground service. onCreate fetches the
 * shared download library and creates the notification channel if it is missing. onStartCommand
 * posts the foreground notification and starts one worker loop unless a loop is already active.
 * Each song's stream is resolved, given a file extension from its MIME type and written by
 * transferStream, and the library records the song as Completed or Failed. When the queue is
 * empty, the service removes its notification and stops itself.
 */
package com.alvinex.muzo.downloads

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.Alvinex.Muzo.R
import com.alvinex.muzo.CarmenApp
import unnamed.AppLog
import com.alvinex.muzo.yt.Song
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class DownloadService : Service() {
    private val lazyInit = lazy { Initializer(27) }
    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope, so a later start
     * command can still launch a new loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var library: DownloadLibrary
    private lateinit var downloadJob: Job

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        library = (application as CarmenApp).container.downloadLibrary()
        val manager = getSystemService(NotificationManager::class.java)
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW).apply {
                    setShowBadge(false)
                },
            )
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every status update uses STARTED_ID, so each one replaces the same notification instead
        // of adding another. It is the foreground notification, so the system keeps the service
        // running while the app is in the background.
        startForeground(STARTED_ID, notification("Preparing downloads", null))
        // A repeated start while the loop is running only re-posts the notification, so a second
        // loop never picks up the same queued song.
        if (!::downloadJob.isInitialized || !downloadJob.isActive) {
            downloadJob = scope.launch {
                // Work through the queue one song at a time until it is empty.
                while (true) {
                    // The loop ends only when queued() returns an empty list, and the status
                    // updates in downloadSong and the failure handler are what change a song
                    // between passes.
                    val song = library.queued().firstOrNull() ?: break
                    // A failure marks only that song as Failed, and the loop moves on to the next
                    // queued song.
                    runCatching { downloadSong(song) }.onFailure { error ->
                        AppLog.log("download", "${song.title}: ${AppLog.describe(error)}", true)
                        library.updateStatus(song.id, DownloadStatus.Failed)
                    }
                }
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        // If the process is killed, the system does not recreate the service, so the queue waits
        // for the next explicit start.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        if (::downloadJob.isInitialized) downloadJob.cancel()
        scope.coroutineContext[Job]?.cancel()
        super.onDestroy()
    }

    private suspend fun downloadSong(song: Song) {
        library.updateStatus(song.id, DownloadStatus.Downloading, downloadedBytes = 0L)
        getSystemService(NotificationManager::class.java)
            .notify(STARTED_ID, notification("Downloading ${song.title}", 0))
        val stream = StreamResolver.resolveSongUrl(song.id, true)
        // The checks run in order, so "audio/webm; codecs=opus" gives webm. A null MIME type
        // becomes an empty string and falls through to m4a.
        val extension = when {
            "mp4" in stream.mimeType.orEmpty() -> "m4a"
            "webm" in stream.mimeType.orEmpty() -> "webm"
            "mpeg" in stream.mimeType.orEmpty() -> "mp3"
            else -> "m4a"
        }
        val outputDir = File(filesDir, "downloads").apply { mkdirs() }
        val output = File(outputDir, "${song.id}.$extension")
        val partial = File(outputDir, "${song.id}.$extension.part")
        val progress = ProgressTracker(0)
        // coroutineScope waits for every coroutine that transferStream starts, so Completed is
        // recorded only after the whole transfer is done.
        coroutineScope {
            transferStream(this@DownloadService, song, stream, output, partial, progress)
        }
        library.updateStatus(
            song.id,
            DownloadStatus.Completed,
            localPath = output.absolutePath,
            downloadedBytes = output.length(),
            totalBytes = output.length(),
        )
        AppLog.log("download", "${song.title} saved (${output.length() / 1024L}KB)", false)
    }

    internal fun notification(text: String, progress: Int?): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Muzo")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_stat_download)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .apply {
                // A null value shows an indeterminate bar. A value of 0 shows a determinate bar at
                // 0 of 100.
                if (progress != null) setProgress(100, progress, false) else setProgress(0, 0, true)
            }
            .build()

    companion object {
        private const val CHANNEL_ID = "carmen_downloads"
        internal const val STARTED_ID = 4211
    }
}
