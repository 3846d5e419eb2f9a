/*
 * Exercises the player and queue home-screen widgets through their providers under Robolectric,
 * using the app's own queue controller. send() delivers an action intent to a provider and then
 * calls onUpdate for every placed widget of that provider, as the system would. Each assertion
 * then reads the views that the shadow AppWidgetManager rendered. One widget of each layout is
 * created per test instance.
 */
package com.alvinex.muzo.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import com.Alvinex.Muzo.R
import com.alvinex.muzo.CarmenApp
import com.alvinex.muzo.playback.PlaybackService
import com.alvinex.muzo.yt.Song
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app = RuntimeEnvironment.getApplication() as CarmenApp
    private val queue = app.container.queueController
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    private val player = widgets.createWidget(MusicWidgetProvider::class.java, R.layout.widget_player)
    private val queueWidget = widgets.createWidget(MusicQueueWidgetProvider::class.java, R.layout.widget_queue)

    /**
     * Reads the text of a TextView from the rendered view of widget id.
     */
    private fun title(id: Int, view: Int) = widgets.getViewFor(id).findViewById<TextView>(view).text.toString()

    private fun send(provider: android.appwidget.AppWidgetProvider, action: String, index: Int? = null) {
        // The skip index travels in the "extra_queue_index" extra; when index is null the extra is
        // left out.
        provider.onReceive(app, Intent(action).apply { index?.let { putExtra("extra_queue_index", it) } })
        // the system updates the placed widgets
        val manager = AppWidgetManager.getInstance(app)
        provider.onUpdate(app, manager, manager.getAppWidgetIds(android.content.ComponentName(app, provider.javaClass)))
    }

    @Test
    fun widgetsRenderTheQueueAndDriveIt() {
        // Six songs are queued paused, so the play/pause action can later be checked to start
        // playback.
        queue.setQueue((0 until 6).map { Song(id = "s$it", title = "Song $it", artist = "A") }, playing = false)
        send(MusicWidgetProvider(), AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        send(MusicQueueWidgetProvider(), AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        assertEquals("Song 0", title(player, R.id.widget_title))
        assertEquals("Song 0", title(queueWidget, R.id.widget_queue_title))

        send(MusicWidgetProvider(), "com.example.muzo.widget.ACTION_NEXT")
        assertEquals(1, queue.state.value.index)
        assertEquals("Song 1", title(player, R.id.widget_title))
        // ACTION_NEXT also starts PlaybackService.
        assertEquals(PlaybackService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        send(MusicQueueWidgetProvider(), "com.example.muzo.widget.queue.ACTION_SKIP_TO_INDEX", 3)
        assertEquals("Song 3", queue.state.value.current!!.title)
        assertEquals("Song 3", title(queueWidget, R.id.widget_queue_title))
        // upcoming songs 4 and 5 fill two slots; the rest hide
        val slots = MusicQueueWidgetProvider.widgetQueueArtIds.map { widgets.getViewFor(queueWidget).findViewById<ImageView>(it).visibility }
        // VISIBLE is 0 and INVISIBLE is 4, so the other three slots are hidden but keep their
        // space.
        assertEquals(listOf(0, 0, 4, 4, 4), slots)

        // A skip without an index, or with index 9 beyond the six songs, leaves the queue at index
        // 3.
        send(MusicQueueWidgetProvider(), "com.example.muzo.widget.queue.ACTION_SKIP_TO_INDEX")
        assertEquals(3, queue.state.value.index)
        send(MusicQueueWidgetProvider(), "com.example.muzo.widget.queue.ACTION_SKIP_TO_INDEX", 9)
        assertEquals(3, queue.state.value.index)

        assertFalse(queue.state.value.playing)
        send(MusicWidgetProvider(), "com.example.muzo.widget.ACTION_PLAY_PAUSE")
        assertTrue(queue.state.value.playing)
        // ACTION_PREV from index 3 goes to 2.
        send(MusicQueueWidgetProvider(), "com.example.muzo.widget.queue.ACTION_PREV")
        assertEquals(2, queue.state.value.index)
    }
}
