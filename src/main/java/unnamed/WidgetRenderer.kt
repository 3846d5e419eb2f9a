/*
 * Turns a QueueState into RemoteViews for two kinds of home-screen widget and pushes them through
 * AppWidgetManager. render draws the player widget, renderQueue draws the queue widget with
 * thumbnails of the songs after the current one, and renderAll looks up the placed ids of each
 * provider and calls both with the same state. Art comes from the providers' LruCaches; on a miss
 * setArt shows a placeholder, downloads the image with the app's OkHttp client on the provider's
 * coroutine scope, caches it and calls a redraw closure holding the same arguments, so the second
 * pass finds the bitmap. Buttons send broadcasts back to the matching provider class.
 */
package unnamed

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.widget.RemoteViews
import com.Alvinex.Muzo.R
import com.alvinex.muzo.CarmenApp
import com.alvinex.muzo.widget.MusicQueueWidgetProvider
import com.alvinex.muzo.widget.MusicWidgetProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Draws the player widget and the queue widget from the queue's state. */
object WidgetRenderer {
    /**
     * Prefixes of the broadcast action names: the player widget sends ACTIONS plus ACTION_PREV,
     * ACTION_PLAY_PAUSE or ACTION_NEXT, and the queue widget sends QUEUE_ACTIONS plus the same
     * three or ACTION_SKIP_TO_INDEX.
     */
    private const val ACTIONS = "com.example.muzo.widget"
    private const val QUEUE_ACTIONS = "com.example.muzo.widget.queue"

    /**
     * When state.current is null (empty queue, or an index outside the songs) the title falls back
     * to "Nothing playing" and the artist line is empty.
     */
    fun render(context: Context, manager: AppWidgetManager, ids: IntArray, state: QueueState) {
        val views = RemoteViews(context.packageName, R.layout.widget_player)
        val song = state.current
        views.setTextViewText(R.id.widget_title, song?.title ?: "Nothing playing")
        views.setTextViewText(R.id.widget_artist, song?.subtitle.orEmpty())
        views.setImageViewResource(R.id.widget_play_pause, playPauseIcon(state))
        // The closure redraws with the same arguments once the art is cached, so that pass takes
        // setArt's cache branch and starts no further download.
        setArt(context, views, R.id.widget_art, song?.thumbnail, MusicWidgetProvider.artCache, MusicWidgetProvider.widgetScope) {
            render(context, manager, ids, state)
        }
        val provider = MusicWidgetProvider::class.java
        // Each button has its own action and request code; the queue widget reuses codes 0 to 2,
        // but its actions and provider class differ, so the PendingIntents stay separate.
        views.setOnClickPendingIntent(R.id.widget_prev, broadcast(context, provider, "$ACTIONS.ACTION_PREV", 0))
        views.setOnClickPendingIntent(R.id.widget_play_pause, broadcast(context, provider, "$ACTIONS.ACTION_PLAY_PAUSE", 1))
        views.setOnClickPendingIntent(R.id.widget_next, broadcast(context, provider, "$ACTIONS.ACTION_NEXT", 2))
        manager.updateAppWidget(ids, views)
    }

    fun renderQueue(context: Context, manager: AppWidgetManager, ids: IntArray, state: QueueState) {
        val views = RemoteViews(context.packageName, R.layout.widget_queue)
        val provider = MusicQueueWidgetProvider::class.java
        // One redraw closure serves the current art and every slot, so each download that finishes
        // redraws the whole queue widget.
        val rerender = { renderQueue(context, manager, ids, state) }
        views.setTextViewText(R.id.widget_queue_title, state.current?.title ?: "Nothing playing")
        views.setImageViewResource(R.id.widget_queue_play_pause, playPauseIcon(state))
        setArt(context, views, R.id.widget_queue_current_art, state.current?.thumbnail, MusicQueueWidgetProvider.largeArtCache, MusicQueueWidgetProvider.widgetScope, rerender)
        // Example: index 2 in a queue of five songs puts songs 3 and 4 in slots 0 and 1; slot 2
        // looks up index 5, gets null and is hidden.
        MusicQueueWidgetProvider.widgetQueueArtIds.forEachIndexed { slot, viewId ->
            // The slots show the songs after the current one; a tap skips to that song.
            val index = state.index + 1 + slot
            val song = state.songs.getOrNull(index)
            // INVISIBLE rather than GONE keeps the empty slot's space, so the filled slots do not
            // shift.
            views.setViewVisibility(viewId, if (song == null) android.view.View.INVISIBLE else android.view.View.VISIBLE)
            if (song != null) {
                setArt(context, views, viewId, song.thumbnail, MusicQueueWidgetProvider.smallArtCache, MusicQueueWidgetProvider.widgetScope, rerender)
                // The extra carries the absolute index into songs, not the slot number.
                val skip = Intent(context, provider).setAction("$QUEUE_ACTIONS.ACTION_SKIP_TO_INDEX").putExtra("extra_queue_index", index)
                // Extras do not make PendingIntents distinct, and all slots share one action, so
                // the request code 10 + slot keeps them apart and clear of codes 0 to 2;
                // FLAG_UPDATE_CURRENT writes the new index into an existing one.
                views.setOnClickPendingIntent(viewId, PendingIntent.getBroadcast(context, 10 + slot, skip, FLAGS))
            }
        }
        views.setOnClickPendingIntent(R.id.widget_queue_prev, broadcast(context, provider, "$QUEUE_ACTIONS.ACTION_PREV", 0))
        views.setOnClickPendingIntent(R.id.widget_queue_play_pause, broadcast(context, provider, "$QUEUE_ACTIONS.ACTION_PLAY_PAUSE", 1))
        views.setOnClickPendingIntent(R.id.widget_queue_next, broadcast(context, provider, "$QUEUE_ACTIONS.ACTION_NEXT", 2))
        manager.updateAppWidget(ids, views)
    }

    /** Renders every placed widget of both kinds. */
    fun renderAll(context: Context, state: QueueState) {
        val manager = AppWidgetManager.getInstance(context)
        render(context, manager, manager.getAppWidgetIds(ComponentName(context, MusicWidgetProvider::class.java)), state)
        renderQueue(context, manager, manager.getAppWidgetIds(ComponentName(context, MusicQueueWidgetProvider::class.java)), state)
    }

    /**
     * The icon shows the action a tap takes: pause while playing, play otherwise.
     */
    private fun playPauseIcon(state: QueueState) =
        if (state.playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play

    /** Cached art, else the placeholder while the art is fetched on the widgets' scope; then [rerender]. */
    private fun setArt(
        context: Context,
        views: RemoteViews,
        viewId: Int,
        url: String?,
        cache: LruCache<String, Bitmap>,
        scope: CoroutineScope,
        rerender: () -> Unit,
    ) {
        // A null url skips the cache and gives null.
        val art = url?.let { cache.get(it) }
        if (art != null) {
            views.setImageViewBitmap(viewId, art)
            return
        }
        // On a miss the placeholder is drawn now; if the application is not a CarmenApp, has no
        // container or client, or the url is null, nothing is fetched and the placeholder stays.
        views.setImageViewResource(viewId, R.drawable.widget_art_placeholder)
        val http = (context.applicationContext as? CarmenApp)?.container?.okHttpClient ?: return
        if (url == null) return
        // Blocking execute runs on Dispatchers.IO; a thrown error, a non-success response or a
        // body BitmapFactory cannot decode (it returns null) ends the launch with no caching and
        // no redraw, so the next render tries again.
        scope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                runCatching {
                    // use closes the response, and with it the body stream, after decoding.
                    http.newCall(Request.Builder().url(url).build()).execute().use { response ->
                        if (response.isSuccessful) BitmapFactory.decodeStream(response.body.byteStream()) else null
                    }
                }.getOrNull()
            } ?: return@launch
            // The bitmap goes into the cache before the redraw, which is what lets setArt hit on
            // that pass.
            cache.put(url, bitmap)
            rerender()
        }
    }

    private fun broadcast(context: Context, provider: Class<*>, action: String, code: Int): PendingIntent =
        PendingIntent.getBroadcast(context, code, Intent(context, provider).setAction(action), FLAGS)

    /**
     * FLAG_IMMUTABLE keeps senders from filling in the intent; FLAG_UPDATE_CURRENT replaces the
     * extras of a matching PendingIntent already issued.
     */
    private const val FLAGS = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
}
