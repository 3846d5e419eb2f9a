package com.alvinex.muzo.discord

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.alvinex.muzo.AppScope
import com.alvinex.muzo.CarmenApp
import kotlinx.coroutines.launch

/**
 * Receives the Discord OAuth redirect, forwards the URI to [DiscordCallbackBus] and, when the
 * Discord repository is available, hands the URI to it in the app-wide scope.
 */
class DiscordOAuthCallbackActivity : Activity() {

    private fun handleCallbackIntent(intent: Intent?) {
        // Intents without a data URI are ignored, and the activity still finishes.
        val uri = intent?.data ?: return
        DiscordCallbackBus.events.tryEmit(uri)
        val repo = (application as? CarmenApp)?.container?.discordRepository() ?: return
        // The exchange runs in the app-wide scope because this activity finishes immediately and
        // would cancel any work tied to it.
        AppScope.scope.launch { exchangeDiscordCode(repo, uri) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleCallbackIntent(intent)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleCallbackIntent(intent)
        finish()
    }
}
