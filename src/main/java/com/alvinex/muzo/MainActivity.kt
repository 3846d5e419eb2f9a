package com.alvinex.muzo

import android.app.Activity
import android.os.Bundle

/** The launcher activity. Opening it is "app open": the server checks run. */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (application as CarmenApp).container.serverNotifications.checkServerOnAppOpen()
    }
}
