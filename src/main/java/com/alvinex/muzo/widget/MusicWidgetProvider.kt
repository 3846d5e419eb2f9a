/*
 * Turns the player widget's play/pause, next and previous taps into queue controller commands,
 * calling prepare() before each one. onUpdate renders the widget through WidgetRenderer.render
 * from the controller's current state, or from a default QueueState when the app container is
 * unavailable. The companion keeps an art cache and a coroutine scope shared across provider
 * instances.
 */
package com.alvinex.muzo.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.util.LruCache
import com.alvinex.muzo.CarmenApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import unnamed.QueueState
import unnamed.WidgetRenderer

/**
 * Provider for MusicWidget.
 * Handles updates and playback control actions for the player widget.
 */
class MusicWidgetProvider : AppWidgetProvider() {

    companion object {
        /**
         * LruCache counts entries by default, so this keeps at most 15 bitmaps.
         */
        @JvmField
        val artCache = LruCache<String, Bitmap>(15)

        /**
         * SupervisorJob stops one failed child from cancelling its siblings.
         */
        @JvmField
        val widgetScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Lets the superclass dispatch standard widget broadcasts to onUpdate before the custom
        // actions are handled.
        super.onReceive(context, intent)
        // Exits if the application isn't a CarmenApp or lacks a container.
        val container = (context.applicationContext as? CarmenApp)?.container ?: return
        val queueController = container.queueController

        when (intent.action) {
            "com.example.muzo.widget.ACTION_PLAY_PAUSE" -> {
                queueController.prepare()
                queueController.playPause()
            }
            "com.example.muzo.widget.ACTION_NEXT" -> {
                queueController.prepare()
                queueController.next()
            }
            "com.example.muzo.widget.ACTION_PREV" -> {
                queueController.prepare()
                queueController.previous()
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val container = (context.applicationContext as? CarmenApp)?.container
        // A default QueueState lets the widget render even with no controller.
        val state = container?.queueController?.state?.value ?: QueueState()

        WidgetRenderer.render(context, appWidgetManager, appWidgetIds, state)
    }
}
