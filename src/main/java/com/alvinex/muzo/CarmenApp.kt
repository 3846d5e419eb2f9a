package com.alvinex.muzo

import android.app.Application
import androidx.work.Configuration
import com.alvinex.muzo.muzo.NotificationSyncWorker
import unnamed.AppContainer

/** The Application: creates the app's container, starts the library and schedules the notification sync. */
class CarmenApp : Application(), Configuration.Provider {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        container.muzoLibrary.start()
        NotificationSyncWorker.schedule(this)
    }

    /** WorkManager starts on demand with this configuration (no start-up provider is merged in). */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
