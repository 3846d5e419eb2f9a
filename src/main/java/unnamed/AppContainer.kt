package unnamed

import android.content.Context
import android.media.audiofx.Equalizer
import androidx.media3.common.C
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.datasource.ResolvingDataSource
import com.alvinex.muzo.AppScope
import com.alvinex.muzo.discord.DiscordRepository
import com.alvinex.muzo.downloads.DownloadLibrary
import com.alvinex.muzo.downloads.StreamResolver
import com.alvinex.muzo.muzo.AndroidMuzoStore
import com.alvinex.muzo.muzo.MuzoAccount
import com.alvinex.muzo.muzo.MuzoClient
import com.alvinex.muzo.muzo.MuzoLibrary
import com.alvinex.muzo.muzo.MuzoSession
import com.alvinex.muzo.muzo.ServerNotificationManager
import com.alvinex.muzo.playback.PlaybackService
import java.time.LocalTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import java.io.File

/** The app's objects, created once by CarmenApp. */
class AppContainer(context: Context) {
    private val appContext = context.applicationContext

    val appScope = AppScope.scope

    val settings = AppSettings(appContext)

    val okHttpClient = OkHttpClient()

    val muzoSession = MuzoSession(AndroidMuzoStore(appContext))

    val muzoClient = MuzoClient(settings, muzoSession)

    val muzoLibrary = MuzoLibrary(
        muzoClient,
        muzoSession,
        FileSystem.SYSTEM,
        File(appContext.filesDir, "muzo/library.json").toOkioPath(),
        appScope,
    )

    val muzoAccount = MuzoAccount(muzoClient, muzoSession, muzoLibrary)

    val serverNotifications = ServerNotificationManager(appContext, muzoClient, appScope)

    /** Resolves songs to their streams, for downloads and for the players. */
    val streamResolver = StreamResolver.attach(settings, okHttpClient)

    private val downloads by lazy { DownloadLibrary(appContext) }

    fun downloadLibrary(): DownloadLibrary = downloads

    private val discord by lazy { DiscordRepository(settings, okHttpClient) }

    fun discordRepository(): DiscordRepository = discord

    // ── Playback ──────────────────────────────────────────────────────────

    val queueController = QueueController(appContext)

    data class AudioSession(val id: Int)

    private val _audioSession = MutableStateFlow(AudioSession(C.AUDIO_SESSION_ID_UNSET))

    /** The audio session the players share, kept across sessions of the service. */
    val audioSessionState: StateFlow<AudioSession> = _audioSession.asStateFlow()

    fun setAudioSession(id: Int) {
        _audioSession.value = AudioSession(id)
    }

    private val _listenedMs = MutableStateFlow(0L)

    /** Time spent playing, in ms. */
    val listenedMs: StateFlow<Long> = _listenedMs.asStateFlow()

    private var equalizer: Equalizer? = null

    /** The primary player of a running [service]. */
    private fun playerOf(service: PlaybackService): Player? = service.primaryPlayer

    /** Opens a connection to the stream host ahead of the first song. */
    suspend fun warmUpStreaming() = withContext(Dispatchers.IO) {
        runCatching { okHttpClient.newCall(Request.Builder().url(settings.streamHostUrl.value).head().build()).execute().close() }
    }

    /** The player follows the queue: its songs, the current one, playing or not. */
    suspend fun observeQueue(service: PlaybackService): Unit = queueController.state.collect { state ->
        val player = playerOf(service) ?: return@collect
        val loaded = (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaId }
        if (loaded != state.songs.map { it.id }) {
            player.setMediaItems(state.songs.map(::mediaItemOf), state.index, 0L)
            player.prepare()
        } else if (state.songs.isNotEmpty() && player.currentMediaItemIndex != state.index) {
            player.seekTo(state.index, 0L)
        }
        // After an error the player is idle until it is prepared again.
        if (player.playbackState == Player.STATE_IDLE && state.songs.isNotEmpty()) player.prepare()
        player.playWhenReady = state.playing
    }

    /** Each song that starts playing is recorded in the library's history. */
    suspend fun recordHistory(service: PlaybackService) = queueController.state
        .map { if (it.playing && playerOf(service) != null) it.current else null }
        .filterNotNull()
        .distinctUntilChanged()
        .collect { muzoLibrary.recordPlay(it) }

    /** The widgets and the Discord presence follow the current song. */
    suspend fun publishMetadata(service: PlaybackService): Unit = queueController.state.collect {
        WidgetRenderer.renderAll(appContext, it)
        service.postSyncRequest("metadata", false)
    }

    /** A change of any Discord setting brings the presence in step. */
    suspend fun observeDiscordSettings(service: PlaybackService) =
        combine(settings.discordEnabled, settings.discordToken, settings.discordShowWhenPaused) { _, _, _ -> }
            .collect { service.postSyncRequest("discord_settings", false) }

    /** The favorite button shows whether the current song is a favorite; the lo-fi button, the setting. */
    suspend fun observeFavoriteButtons(service: PlaybackService) =
        combine(muzoLibrary.favoriteIds, queueController.state, settings.lofiEnabled) { favorites, state, lofi ->
            (state.current?.id in favorites) to lofi
        }.distinctUntilChanged().collect { (favorite, lofi) -> PlaybackService.updateSessionButtons(service, favorite, lofi) }

    /** Resolves the next song's stream while the current one plays. */
    suspend fun prefetchUpcoming(service: PlaybackService) = queueController.state
        .map { it.songs.getOrNull(it.index + 1) }
        .filterNotNull()
        .distinctUntilChanged()
        .collect { song ->
            if (playerOf(service) != null) runCatching { streamResolver.resolveSongUrl(song.id, false) }
        }

    /** Counts the time the player plays, once a second. */
    suspend fun collectPlaybackStats(service: PlaybackService, @Suppress("UNUSED_PARAMETER") factory: ResolvingDataSource.Factory) {
        while (true) {
            delay(1000)
            if (playerOf(service)?.isPlaying == true) _listenedMs.value += 1000
        }
    }

    /** A change of the equalizer preset or of lo-fi is applied to the player. */
    suspend fun observeAudioPreset(service: PlaybackService) =
        combine(settings.audioPreset, settings.lofiEnabled) { _, _ -> }.collect { PlaybackService.restartPresetJob(service) }

    /** Lo-fi slows the music and lowers its pitch a little; the preset sets the session's equalizer. */
    suspend fun applyAudioPreset(service: PlaybackService) {
        val player = playerOf(service) ?: return
        player.playbackParameters = if (settings.lofiEnabled.value) PlaybackParameters(LOFI_SPEED, LOFI_SPEED) else PlaybackParameters.DEFAULT
        val preset = settings.audioPreset.value
        equalizer?.release()
        equalizer = null
        val sessionId = audioSessionState.value.id
        if (preset >= 0 && sessionId > 0) {
            equalizer = runCatching { Equalizer(0, sessionId).apply { usePreset(preset.toShort()); enabled = true } }
                .onFailure { AppLog.log("playback", "equalizer: ${AppLog.describe(it)}", true) }
                .getOrNull()
        }
    }

    /** With auto lo-fi on, lo-fi turns on at night (22:00-06:00) and off in the morning. */
    suspend fun runLofiScheduler(service: PlaybackService) {
        var night: Boolean? = null
        while (service.primaryPlayer != null) {
            val hour = LocalTime.now().hour
            val isNight = hour >= 22 || hour < 6
            if (isNight != night) settings.lofiEnabled.set(isNight)
            night = isNight
            delay(60_000)
        }
    }

    private companion object {
        const val LOFI_SPEED = 0.9f
    }
}
