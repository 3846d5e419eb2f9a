package com.alvinex.muzo

import android.app.Application
import com.alvinex.muzo.muzo.NotificationSyncWorker
import unnamed.AppContainer

/** The Application: creates the app's container, starts the library and schedules the notification sync. */
class CarmenApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        container.muzoLibrary.start()
        NotificationSyncWorker.schedule(this)
    }
}
