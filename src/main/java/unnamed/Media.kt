/*
 * Wires the media3 player into the app. mediaItemOf turns a song into a media item whose id is the
 * song id and whose tag is the song itself, and SessionCallback later reads that tag back for the
 * favorite command. PlayerEventListener reports the player's own transitions to the queue
 * controller and asks the service for a presence sync. PlaybackAnalyticsListener passes each real
 * audio session id to the container, where applyAudioPreset attaches the equalizer.
 * MediaCacheProvider keeps one SimpleCache in PlaybackService.cacheInstance, shared across calls.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.alvinex.muzo.CarmenApp
import com.alvinex.muzo.playback.PlaybackService
import com.alvinex.muzo.yt.Song
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import okhttp3.Interceptor
import okhttp3.Response

/** The process's one media cache, under cacheDir/media, sized by the cacheSizeMb setting. */
@UnstableApi
class MediaCacheProvider {
    private var dir: File? = null

    /**
     * Synchronized so that two concurrent callers cannot each build a cache on the same folder.
     */
    @Synchronized
    fun getCache(context: Context): SimpleCache {
        val folder = File(context.cacheDir, "media")
        // The stored cache is reused only if this provider built it for this folder. A new
        // provider starts with dir null, so its first call always rebuilds.
        PlaybackService.cacheInstance?.takeIf { dir == folder }?.let { return it }
        // The previous cache is released first, because SimpleCache refuses a folder that another
        // live instance still holds.
        PlaybackService.cacheInstance?.release()
        // The size is read only when a cache is built. A later change to the setting applies at
        // the next rebuild.
        val megabytes = (context.applicationContext as CarmenApp).container.settings.cacheSizeMb.value
        // The multiplication uses Long to avoid overflow. For example, 512 MB gives 536870912
        // bytes, while 4096 MB would pass the Int range.
        val cache = SimpleCache(folder, LeastRecentlyUsedCacheEvictor(megabytes * 1024L * 1024L), StandaloneDatabaseProvider(context))
        dir = folder
        PlaybackService.cacheInstance = cache
        return cache
    }
}

/** Media requests ask for the bytes as they are: a compressed body would break ranged reads of audio. */
class MediaRequestInterceptor : Interceptor {
    /**
     * Replaces any Accept-Encoding header on every request.
     */
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header("Accept-Encoding", "identity").build())
}

/** The media item that plays [song]: its URI resolves through the stream resolver, its tag is the song. */
fun mediaItemOf(song: Song): MediaItem = MediaItem.Builder()
    .setMediaId(song.id)
    .setUri(com.alvinex.muzo.downloads.StreamResolver.songUri(song.id))
    .setTag(song)
    .setMediaMetadata(
        androidx.media3.common.MediaMetadata.Builder().setTitle(song.title).setArtist(song.artist).setAlbumTitle(song.album).build(),
    )
    .build()

/** Reports what the primary player does on its own to the queue, and asks for a presence sync. */
class PlayerEventListener(private val service: PlaybackService) : Player.Listener {
    override fun onEvents(player: Player, events: Player.Events) {
        // Only item changes, play/pause changes and state changes are reported. Other events, such
        // as position updates, are ignored.
        if (events.containsAny(Player.EVENT_MEDIA_ITEM_TRANSITION, Player.EVENT_IS_PLAYING_CHANGED, Player.EVENT_PLAYBACK_STATE_CHANGED)) {
            (service.application as CarmenApp).container.queueController.sync(player.currentMediaItemIndex, player.playWhenReady)
            // This sync is not forced, so it goes through the usual presence rules.
            service.postSyncRequest("player_event", false)
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // Logged at error level unless the service has set suppressErrors, in which case it is
        // logged at info level.
        AppLog.log("playback", "player error: ${error.errorCodeName} ${error.message}", !service.suppressErrors)
    }
}

/** Keeps the container's audio session id in step with the player's. */
@UnstableApi
class PlaybackAnalyticsListener(private val service: PlaybackService) : AnalyticsListener {
    override fun onAudioSessionIdChanged(eventTime: AnalyticsListener.EventTime, audioSessionId: Int) {
        // UNSET is skipped so the container keeps the last real id. applyAudioPreset only builds
        // an equalizer for ids above zero.
        if (audioSessionId != C.AUDIO_SESSION_ID_UNSET) {
            (service.application as CarmenApp).container.setAudioSession(audioSessionId)
        }
    }
}

/** Accepts controllers with the favorite and lo-fi commands, and answers those commands. */
@UnstableApi
class SessionCallback(private val container: AppContainer, service: PlaybackService) : MediaSession.Callback {
    override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult {
        // Adds the two custom commands to the default set. A controller can only send commands
        // that are in its available set.
        val commands = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
            .add(SessionCommand(ACTION_FAVORITE, Bundle.EMPTY))
            .add(SessionCommand(ACTION_LOFI, Bundle.EMPTY))
            .build()
        return MediaSession.ConnectionResult.AcceptedResultBuilder(session).setAvailableSessionCommands(commands).build()
    }

    override fun onCustomCommand(
        session: MediaSession,
        controller: MediaSession.ControllerInfo,
        customCommand: SessionCommand,
        args: Bundle,
    ): ListenableFuture<SessionResult> {
        when (customCommand.customAction) {
            ACTION_FAVORITE -> {
                // The tag is the Song set by mediaItemOf. If there is no current item, or its tag
                // is not a Song, the command fails with a bad-value result.
                val song = session.player.currentMediaItem?.localConfiguration?.tag as? Song
                    ?: return Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_BAD_VALUE))
                container.muzoLibrary.toggleFavorite(song)
            }
            // Flips the setting. Setting.set writes it to preferences and to the flow, which
            // observeAudioPreset turns into a restart of the preset job.
            ACTION_LOFI -> container.settings.lofiEnabled.set(!container.settings.lofiEnabled.value)
            else -> return Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED))
        }
        // Reports success at once, without waiting for the favorite toggle to finish.
        return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
    }

    private companion object {
        /**
         * These action strings must match the ones the controllers send.
         */
        const val ACTION_FAVORITE = "com.example.muzo.ACTION_FAVORITE"
        const val ACTION_LOFI = "com.example.muzo.ACTION_LOFI"
    }
}
