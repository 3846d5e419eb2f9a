/*
 * Turns the queue widget's button taps into playback commands and redraws the widget from the
 * current queue state. onReceive maps each custom action string to a queueController call, always
 * calling prepare() first. onUpdate reads the controller's current state, or a default QueueState
 * when the app container is unavailable, and hands it to WidgetRenderer.renderQueue. The companion
 * holds the art view ids, bitmap caches and coroutine scope shared across provider instances.
 */
package com.alvinex.muzo.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.util.LruCache
import com.Alvinex.Muzo.R
import com.alvinex.muzo.CarmenApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import unnamed.QueueState
import unnamed.WidgetRenderer

/**
 * Provider for MusicQueueWidget.
 * Handles playback controls and skip-to-index actions for the queue widget.
 */
class MusicQueueWidgetProvider : AppWidgetProvider() {

    companion object {
        @JvmField
        val widgetQueueArtIds = intArrayOf(
            R.id.widget_queue_art_0, R.id.widget_queue_art_1, R.id.widget_queue_art_2, 
            R.id.widget_queue_art_3, R.id.widget_queue_art_4
        )

        /**
         * LruCache counts entries by default, so this holds up to 50 bitmaps, and smallArtCache
         * below holds up to 15.
         */
        @JvmField
        val largeArtCache = LruCache<String, Bitmap>(50)
        @JvmField
        val smallArtCache = LruCache<String, Bitmap>(15)

        /**
         * SupervisorJob keeps one failing child from cancelling the rest; Main.immediate runs work
         * without redispatching when already on the main thread.
         */
        @JvmField
        val widgetScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The superclass call routes standard widget broadcasts such as updates to onUpdate, so it
        // runs before the custom actions are checked.
        super.onReceive(context, intent)
        // Returns quietly if the application isn't a CarmenApp or has no container.
        val container = (context.applicationContext as? CarmenApp)?.container ?: return
        val queueController = container.queueController

        when (intent.action) {
            "com.example.muzo.widget.queue.ACTION_NEXT" -> {
                queueController.prepare()
                queueController.next()
            }
            "com.example.muzo.widget.queue.ACTION_PREV" -> {
                queueController.prepare()
                queueController.previous()
            }
            "com.example.muzo.widget.queue.ACTION_PLAY_PAUSE" -> {
                queueController.prepare()
                queueController.playPause()
            }
            "com.example.muzo.widget.queue.ACTION_SKIP_TO_INDEX" -> {
                // A missing extra yields -1, so only indexes of zero or more reach skipTo.
                val index = intent.getIntExtra("extra_queue_index", -1)
                if (index >= 0) {
                    queueController.prepare()
                    queueController.skipTo(index)
                }
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val container = (context.applicationContext as? CarmenApp)?.container
        // Falls back to an empty QueueState so the widget still renders when the controller is
        // unavailable.
        val state = container?.queueController?.state?.value ?: QueueState()

        WidgetRenderer.renderQueue(context, appWidgetManager, appWidgetIds, state)
    }
}
