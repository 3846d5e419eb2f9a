/*
 * Runs music playback as a media session service: two ExoPlayer decks share one audio session, and
 * a deck controller drives them behind a MediaSession that shows favourite and lo-fi buttons. The
 * service also keeps a Discord presence in step with playback. Any code may post a SyncRequest
 * carrying a rising id into a conflated channel, and a single consumer on the IO dispatcher passes
 * each request to handleSyncRequest, which builds a plan and hands it to applyPlan. Each step
 * checks the id against the counter, so a newer post makes an older request stop midway. Callers
 * that want a result register a CompletableDeferred; the next handled request completes it,
 * re-queues it or fails it. initSession must run before the players and the session exist, and
 * onDestroy and onTaskRemoved tear them down with the background jobs first and the primary player
 * last.
 */
package com.alvinex.muzo.playback

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheKeyFactory
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.session.CommandButton
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import com.Alvinex.Muzo.R
import com.alvinex.muzo.CarmenApp
import com.alvinex.muzo.MainActivity
import com.alvinex.muzo.yt.Song
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import unnamed.ActivitySource
import unnamed.AppContainer
import unnamed.AppLog
import unnamed.AudioTap
import unnamed.ClearPresence
import unnamed.ClearReason
import unnamed.DeckController
import unnamed.DiscordRpc
import unnamed.HapticGate
import unnamed.HapticManager
import unnamed.HapticProcessor
import unnamed.HoldPresence
import unnamed.MediaCacheProvider
import unnamed.MediaRequestInterceptor
import unnamed.PlayState
import unnamed.PlaybackAnalyticsListener
import unnamed.PlaybackRenderersFactory
import unnamed.PlayerEventListener
import unnamed.PresenceDecision
import unnamed.PresenceInputs
import unnamed.PresenceMode
import unnamed.PresencePlan
import unnamed.PresenceSnapshot
import unnamed.Quadruple
import unnamed.SessionCallback
import unnamed.SessionPlayer
import unnamed.ShowPresence
import unnamed.StaleSyncRequestException
import unnamed.SyncContext
import unnamed.SyncRequest
import unnamed.buildPresenceState
import unnamed.decidePresence
import unnamed.planPresence

/**
 * The companion helpers take the service as an argument and reach its private fields, so
 * collectors and callbacks outside the instance can drive it.
 */
@OptIn(UnstableApi::class)
class PlaybackService : MediaSessionService() {
    /**
     * Each posted request takes the next value, and only the request whose id equals the current
     * value may act. Request 5 becomes stale as soon as request 6 is posted, even partway through
     * applyPlan.
     */
    private val syncCounter = AtomicLong(0)
    /**
     * Conflated, so it holds only the newest unread request. A burst of posts while the consumer
     * is busy collapses to the last one, and that is enough because every request re-reads all of
     * its state.
     */
    private val eventChannel = Channel<SyncRequest>(Channel.CONFLATED)
    /**
     * Waiters registered by refreshWithTimeout. They are added from callers' coroutines and
     * drained by the IO consumer, so every access goes through pendingLock.
     */
    private val pendingDeferreds = mutableListOf<CompletableDeferred<Boolean>>()
    private val pendingLock = Mutex()

    private suspend fun addDeferred(deferred: CompletableDeferred<Boolean>) {
        pendingLock.withLock { pendingDeferreds.add(deferred) }
    }

    /**
     * Puts back waiters that a stale or held request could not answer. Any waiter already
     * completed or cancelled, such as a caller that timed out, is dropped.
     */
    private suspend fun enqueueDeferreds(deferreds: List<CompletableDeferred<Boolean>>) {
        if (deferreds.isEmpty()) return
        pendingLock.withLock { deferreds.filterNot { it.isCompleted || it.isCancelled }.let(pendingDeferreds::addAll) }
    }

    /**
     * Snapshots the list and removes exactly those entries under the lock, so a waiter belongs to
     * only one handling request at a time.
     */
    private suspend fun drainPending() = pendingLock.withLock {
        pendingDeferreds.toList().also { pendingDeferreds.removeAll(it) }
    }

    // Rejects a request that a newer sync request has superseded
    private fun checkSyncToken(id: Long) { if (id != syncCounter.get()) throw StaleSyncRequestException("Stale Discord sync request") }

    /**
     * Null before initSession and after teardown; onGetSession rebuilds it when it is null.
     */
    private var mediaSession: MediaSession? = null

    /**
     * Assigned in onCreate; onDestroy checks isInitialized before stopping it.
     */
    lateinit var hapticManager: HapticManager
    /**
     * One processor per deck, handed to that deck's renderers factory in createPlayer.
     */
    private lateinit var hapticProcessorA: HapticProcessor
    private lateinit var hapticProcessorB: HapticProcessor

    private var deckController: DeckController? = null
    private var discordJob: Job? = null
    private var metadataJob: Job? = null
    private var favoriteJob: Job? = null

    /**
     * Built in initSession from the same cache factory the players read through.
     */
    private var cacheDataSource: CacheDataSource? = null

    /**
     * Each deck gets its own tap and gate. updateHapticEnabled switches both gates together.
     */
    private val primaryAudioSink = AudioTap()
    private val secondaryAudioSink = AudioTap()
    private val primaryPlayerSink = HapticGate()
    private val secondaryPlayerSink = HapticGate()

    /**
     * Internal so other code in the module can reach it. The sync code reads it only inside
     * withContext(Dispatchers.Main.immediate).
     */
    internal var primaryPlayer: ExoPlayer? = null
    private var secondaryPlayer: ExoPlayer? = null

    /**
     * Set only in onDestroy. It feeds PresenceInputs, so the final sync request sees the service
     * stopping.
     */
    private var stopRequested: Boolean = false
    private var refreshJob: Job? = null
    private var prefetchJob: Job? = null
    /**
     * The last non-blank token behind a successful update. Clearing falls back to it when the
     * configured token is blank, and it resets to null after each disconnect.
     */
    private var pendingToken: String? = null

    /**
     * Track and play state of the last shown presence with a wall-clock stamp, passed to
     * planPresence through SyncContext.
     */
    private var playbackState: PresenceSnapshot? = null
    /**
     * The last applied decision. A request that is not forced and yields an equal decision skips
     * applyPlan.
     */
    private var lastResult: PresenceDecision? = null
    /**
     * Set from a HoldPresence plan and cleared by the other decisions; its expiry triggers a new
     * sync.
     */
    private var currentSource: ActivitySource? = null
    private var sourceJob: Job? = null
    private var lastSourceId: String? = null
    /**
     * handleSyncRequest resets this to FollowPreference whenever the player reports STATE_ENDED.
     */
    var audioMode: PresenceMode = PresenceMode.FollowPreference
    private val playerListener: PlayerEventListener = PlayerEventListener(this)
    private val analyticsListener: PlaybackAnalyticsListener = PlaybackAnalyticsListener(this)
    /**
     * Also turns both haptic gates off through updateHapticEnabled.
     */
    var suppressErrors: Boolean = false

    private var statsJob: Job? = null
    private var historyJob: Job? = null
    private var lofiJob: Job? = null
    private var presetJob: Job? = null
    /** The collectors that initSession starts in the app scope; cancelled when the session ends. */
    private val collectorJobs = mutableListOf<Job>()

    /**
     * Swaps the held source. Only when the reference changes does it cancel the old expiry watcher
     * and start a new one, which posts a non-forced "source_expired" request after the source
     * expires so the plan is evaluated again.
     */
    private fun setCurrentSource(newSource: ActivitySource?) {
        val oldSource = currentSource
        currentSource = newSource

        // Identity comparison: setting the same source again keeps its running watcher instead of
        // restarting it.
        if (oldSource !== newSource) {
            sourceJob?.cancel()
            sourceJob = null
            if (newSource != null) {
                val app = application as? CarmenApp
                if (app != null) {
                    // The watcher reads currentSource when it runs, not newSource. Without a
                    // CarmenApp no watcher starts.
                    sourceJob = app.container.appScope.launch {
                        currentSource?.awaitExpiry()
                        postSyncRequest("source_expired", false)
                    }
                }
            }
        }
    }

    /**
     * initSession runs last because createPlayer needs hapticProcessorA and hapticProcessorB,
     * which are built from hapticManager.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this
        hapticManager = HapticManager(this)
        hapticProcessorA = HapticProcessor(hapticManager)
        hapticProcessorB = HapticProcessor(hapticManager)

        initSession()
    }

    /**
     * Background jobs are cancelled before the players are released, so collectors stop touching
     * them first. Teardown goes deck player, then session, then the primary player the session
     * wraps.
     */
    override fun onDestroy() {
        lofiJob?.cancel(); lofiJob = null
        presetJob?.cancel(); presetJob = null
        discordJob?.cancel(); discordJob = null
        historyJob?.cancel(); historyJob = null
        statsJob?.cancel(); statsJob = null
        favoriteJob?.cancel(); favoriteJob = null
        metadataJob?.cancel(); metadataJob = null
        collectorJobs.forEach { it.cancel() }; collectorJobs.clear()
        deckController?.release()
        deckController = null
        // Each player is stopped and cleared before release.
        secondaryPlayer?.let { it.stop(); it.clearMediaItems(); it.release() }
        secondaryPlayer = null
        // The session wraps the primary player through SessionPlayer, so it is released before
        // that player.
        mediaSession?.run { release(); mediaSession = null }
        primaryPlayer?.let { it.stop(); it.clearMediaItems(); it.release() }
        primaryPlayer = null
        if (::hapticManager.isInitialized) {
            val manager = hapticManager
            manager.stop()
            manager.preferences?.unregisterOnSharedPreferenceChangeListener(manager.preferenceListener)
            manager.scope.cancel()
        }
        // Clears the shared reference only if it still points here, so a newer instance is left in
        // place.
        if (instance === this) instance = null

        // stopRequested is set before the forced post, so that last request carries stopRequested
        // = true in its inputs.
        prefetchJob?.cancel(); prefetchJob = null
        sourceJob?.cancel(); sourceJob = null
        stopRequested = true
        postSyncRequest("service_destroy", force = true)
        // The consumer handles that last request, then ends.
        eventChannel.close()
        // Called here directly as well, independent of when the consumer handles the last request.
        DiscordRpc.disconnect(true)
        super.onDestroy()
    }

    /**
     * Registers the waiter before posting, so the request that handles this post drains it. With
     * force set it applies the plan and returns that result. A HoldPresence re-queues the waiter
     * until a later request answers it; if none does within 15 s, it returns false.
     */
    suspend fun refreshWithTimeout(): Boolean {
        val waiter = CompletableDeferred<Boolean>()
        addDeferred(waiter)
        postSyncRequest("manual_refresh", force = true)

        return try {
            // Timeout after 15 s, or any other exception, yields false rather than propagating;
            // a cancelled caller stays cancelled.
            withTimeout(15000L) {
                waiter.await()
            }
        } catch (e: Exception) {
            // Rethrows if the caller itself was cancelled. A timeout while the caller is still
            // active becomes false.
            currentCoroutineContext().ensureActive()
            false
        }
    }

    /**
     * Incrementing first makes every earlier request stale at once. On a closed channel trySend
     * returns a failed result instead of throwing, so posts after onDestroy are dropped.
     */
    fun postSyncRequest(reason: String, force: Boolean) {
        eventChannel.trySend(SyncRequest(syncCounter.incrementAndGet(), reason, force))
    }

    /**
     * After onTaskRemoved has torn the session down, a controller that connects before the service
     * is destroyed gets a freshly built session.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        if (mediaSession == null) {
            initSession()
        }
        return mediaSession
    }

    /**
     * The service keeps running only when the setting is off and the primary player exists, has
     * items and has playWhenReady set. For example, a paused player with a full queue has
     * playWhenReady false, so it stops.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        // A missing app, container or setting counts as false.
        val killOnTaskClose = (application as? CarmenApp)
            ?.container
            ?.settings
            ?.stopOnTaskRemoved
            ?.value ?: false
        val player = primaryPlayer
        val shouldStop = killOnTaskClose ||
            player == null ||
            !player.playWhenReady ||
            player.mediaItemCount == 0

        // Same order as onDestroy, but the Discord, history, stats and favourite jobs, the sync
        // consumer and instance are left for onDestroy.
        if (shouldStop) {
            lofiJob?.cancel(); lofiJob = null
            presetJob?.cancel(); presetJob = null
            metadataJob?.cancel(); metadataJob = null
            collectorJobs.forEach { it.cancel() }; collectorJobs.clear()
            deckController?.release()
            deckController = null
            secondaryPlayer?.let { it.stop(); it.clearMediaItems(); it.release() }
            secondaryPlayer = null
            player?.let { it.stop(); it.clearMediaItems(); it.release() }
            primaryPlayer = null

            mediaSession?.run { release(); mediaSession = null }
            // Removes the foreground notification, and cancelAll clears this app's other
            // notifications too.
            stopForeground(STOP_FOREGROUND_REMOVE)
            (getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancelAll()
            stopSelf()
        }

        super.onTaskRemoved(rootIntent)
    }

    /**
     * Returns at once when a session exists, so repeated calls from onCreate and onGetSession
     * build only one chain of data sources, players, jobs and session.
     */
    private fun initSession() {
        if (mediaSession != null) return

        val container = (application as CarmenApp).container

        File(cacheDir, "media").mkdirs()

        val cache = cacheProvider.getCache(this)

        container.appScope.launch {
            container.warmUpStreaming()
        }
        // Tracked in collectorJobs so teardown can cancel it; the warm-up job above is not
        // tracked.
        collectorJobs += container.appScope.launch {
            container.settings.hapticsEnabled.collect { updateHapticEnabled(this@PlaybackService) }
        }

        // Drop cached entries whose keys are not remote URLs
        try {
            // Matches the cache key factory below, which keys entries by the full request URI. The
            // prefix check ignores case, and any failure while pruning is ignored so setup
            // continues.
            val staleKeys = cache.keys.filter { key ->
                !key.startsWith("http://", ignoreCase = true) && !key.startsWith("https://", ignoreCase = true)
            }
            for (key in staleKeys) {
                cache.removeResource(key)
            }
        } catch (ignored: Throwable) {
        }

        // A copy of the shared client with its own HTTP cache off, since media bytes go through
        // SimpleCache. The interceptor sees every media request.
        val okHttp = container.okHttpClient.newBuilder()
            .followRedirects(true)
            .followSslRedirects(true)
            .cache(null)
            .addInterceptor(MediaRequestInterceptor())
            .build()

        val factory = OkHttpDataSource.Factory(okHttp)
            .setUserAgent(USER_AGENT)
        // DefaultDataSource hands http and https URIs to the OkHttp factory and serves local
        // schemes such as file and content itself.
        val upstream = DefaultDataSource.Factory(this, factory)

        // FLAG_IGNORE_CACHE_ON_ERROR makes a cache read error fall back to the upstream source for
        // the rest of that request.
        val cacheFactory = CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(upstream)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
            .setCacheKeyFactory(CacheKeyFactory { dataSpec -> dataSpec.uri.toString() })
        // Keys by URI alone, so every byte range of one URL shares a single cache entry.
        cacheDataSource = cacheFactory.createDataSource()

        // The resolver rewrites each DataSpec before the cache sees it, so cache keys are resolved
        // URIs.
        val resolvingSourceFactory = ResolvingDataSource.Factory(cacheFactory, container.streamResolver)

        val preferAudioEffects = container.settings.hiFiOutput.value

        // The primary deck takes audio focus unless mixing with other apps; the deck player never
        // handles focus.
        val player = createPlayer(
            resolvingSourceFactory,
            container,
            primaryAudioSink,
            primaryPlayerSink,
            hapticProcessorA,
            !container.settings.mixWithOtherApps.value,
            preferAudioEffects
        )
        val deckPlayer = createPlayer(
            resolvingSourceFactory,
            container,
            secondaryAudioSink,
            secondaryPlayerSink,
            hapticProcessorB,
            false,
            preferAudioEffects
        )
        // Shares the primary session id so audio effects bound to that session apply to both
        // decks.
        deckPlayer.audioSessionId = player.audioSessionId

        // Listeners sit only on the primary player; the deck player reports nothing to them.
        player.addListener(playerListener)
        player.addAnalyticsListener(analyticsListener)
        primaryPlayer = player
        secondaryPlayer = deckPlayer

        // The checkNotNull further down relies on this assignment.
        deckController = createDeckController()
        deckController?.start()

        // Each single job is cancelled before relaunch. onTaskRemoved leaves some of them running,
        // and a rebuild must not duplicate them.
        discordJob?.cancel()
        discordJob = container.appScope.launch {
            container.observeDiscordSettings(this@PlaybackService)
        }

        metadataJob?.cancel()
        metadataJob = container.appScope.launch {
            container.publishMetadata(this@PlaybackService)
        }

        historyJob?.cancel()
        historyJob = container.appScope.launch {
            container.recordHistory(this@PlaybackService)
        }

        statsJob?.cancel()
        statsJob = container.appScope.launch {
            container.collectPlaybackStats(this@PlaybackService, resolvingSourceFactory)
        }

        collectorJobs += container.appScope.launch {
            container.settings.mixWithOtherApps.collect {
                primaryPlayer?.let { current -> applyAudioAttributes(this@PlaybackService, current, true) }
            }
        }
        collectorJobs += container.appScope.launch {
            container.settings.autoLofiEnabled.collect { restartLofiJob(this@PlaybackService) }
        }
        collectorJobs += container.appScope.launch {
            container.observeAudioPreset(this@PlaybackService)
        }
        collectorJobs += container.appScope.launch {
            container.observeQueue(this@PlaybackService)
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras. SINGLE_TOP reuses MainActivity when it is already on top.
        val sessionActivity = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val sessionCallback = SessionCallback(container, this)

        // Only the initial label; later changes go through updateSessionButtons.
        val initLofi = container.settings.lofiEnabled.value

        // Built the same way as in updateSessionButtons, starting with the unfilled heart.
        val favoriteButton = CommandButton.Builder(CommandButton.ICON_HEART_UNFILLED)
            .setSessionCommand(SessionCommand("com.example.muzo.ACTION_FAVORITE", Bundle.EMPTY))
            .setCustomIconResId(R.drawable.ic_favorite_border)
            .setDisplayName("Favorite")
            .setEnabled(true)
            .build()

        val lofiButton = CommandButton.Builder(CommandButton.ICON_UNDEFINED)
            .setSessionCommand(SessionCommand("com.example.muzo.ACTION_LOFI", Bundle.EMPTY))
            .setCustomIconResId(R.drawable.ic_lofi_wave)
            .setDisplayName(if (initLofi) "Lo-Fi On" else "Lo-Fi Off")
            .setEnabled(true)
            .build()

        val controller = checkNotNull(deckController)
        // Controllers see the primary player paired with the deck controller instead of the raw
        // player.
        val playerWrapper = SessionPlayer(player, controller)

        mediaSession = MediaSession
            .Builder(this, playerWrapper)
            .setId("carmen-session")
            .setSessionActivity(sessionActivity)
            .setCallback(sessionCallback)
            .setCustomLayout(listOf(favoriteButton, lofiButton))
            .build()

        // Observe favourites to refresh session button icons
        favoriteJob?.cancel()
        favoriteJob = container.appScope.launch {
            container.observeFavoriteButtons(this@PlaybackService)
        }

        // Started once and left running through onTaskRemoved; it ends only when onDestroy closes
        // the channel.
        if (refreshJob?.isActive != true) {
            val app = application as? CarmenApp
            if (app != null) {
                // Consumes sync requests one at a time
                refreshJob = app.container.appScope.launch(Dispatchers.IO) {
                    // The loop ends once the channel is closed and its last buffered request has
                    // been handled.
                    for (request in eventChannel) {
                        handleSyncRequest(this@PlaybackService, request)
                    }
                }
            }
        }

        prefetchJob?.cancel()
        prefetchJob = container.appScope.launch {
            container.prefetchUpcoming(this@PlaybackService)
        }
    }

    /**
     * hiFi forbids capture by other apps and is passed to the renderers factory. Buffering aims
     * for 25 to 60 s ahead, starts playback after 2.5 s and resumes after a rebuffer at 5 s. The
     * byte target is 32 × 1024 × 1024 = 33,554,432, and time thresholds win over it.
     */
    private fun createPlayer(
        factory: ResolvingDataSource.Factory,
        container: AppContainer,
        audioSink: AudioTap,
        playerSink: HapticGate,
        hapticProcessor: HapticProcessor,
        handleAudioFocus: Boolean,
        hiFi: Boolean
    ): ExoPlayer {
        val attributesBuilder = AudioAttributes.Builder()
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .setUsage(C.USAGE_MEDIA)
        if (hiFi) {
            attributesBuilder.setAllowedCapturePolicy(C.ALLOW_CAPTURE_BY_NONE)
        }
        val attributes = attributesBuilder.build()

        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(25_000, 60_000, 2_500, 5_000)
            .setTargetBufferBytes(32 * 1024 * 1024)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        val player = ExoPlayer.Builder(this)
            .setRenderersFactory(PlaybackRenderersFactory(hiFi, this, playerSink, audioSink, hapticProcessor))
            .setTrackSelector(DefaultTrackSelector(this))
            .setMediaSourceFactory(DefaultMediaSourceFactory(factory))
            .setLoadControl(loadControl)
            .setAudioAttributes(attributes, handleAudioFocus)
            .setHandleAudioBecomingNoisy(handleAudioFocus)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .setSeekBackIncrementMs(10_000)
            .setSeekForwardIncrementMs(10_000)
            .build()
        // Every player starts paused with repeat off; nothing plays until a controller or the
        // queue code starts it.
        player.repeatMode = Player.REPEAT_MODE_OFF
        player.playWhenReady = false

        // Adopts the app-wide session id only when it is positive; 0 or less keeps the id the
        // player generated.
        val audioSessionId = container.audioSessionState.value.id
        if (audioSessionId > 0) {
            player.audioSessionId = audioSessionId
        }
        return player
    }

    /**
     * Turns a plan into Discord calls and returns whether the desired state was reached. Token
     * checks between steps throw StaleSyncRequestException, which handleSyncRequest catches.
     */
    private suspend fun applyPlan(request: SyncRequest, plan: PresencePlan, token: String, song: Song?): Boolean {
        checkSyncToken(request.id)
        val app = application as? CarmenApp ?: return false
        val settings = app.container.settings
        val decision = plan.decision
        return when (decision) {
            is ClearPresence -> {
                setCurrentSource(null)
                // Disabled disconnects without clearing and returns at once. NoToken and Stopping
                // clear the activity, and NoToken only with a non-blank token; both then fall
                // through to a full disconnect. The other reasons clear, return the clear result
                // and stay connected.
                when (decision.reason) {
                    ClearReason.Disabled -> {
                        checkSyncToken(request.id)
                        DiscordRpc.disconnect(false)
                        pendingToken = null
                        return true
                    }
                    ClearReason.NoToken -> {
                        // Prefers the configured token and falls back to the last one used; the
                        // clear is sent only when the result is non-blank.
                        val clearToken = token.takeUnless { it.isBlank() } ?: pendingToken
                        checkSyncToken(request.id)
                        if (clearToken != null && !clearToken.isBlank()) {
                            withContext(Dispatchers.IO) { DiscordRpc.clearActivity(clearToken, settings) }
                        }
                    }
                    ClearReason.NoSong, ClearReason.PausedHidden, ClearReason.TrackEnded,
                    ClearReason.PlayerIdle, ClearReason.HiddenForTrack -> {
                        checkSyncToken(request.id)
                        val clearToken = token.takeUnless { it.isBlank() } ?: pendingToken
                        return withContext(Dispatchers.IO) { DiscordRpc.clearActivity(clearToken, settings) }
                    }
                    ClearReason.Stopping -> {
                        val clearToken = token.takeUnless { it.isBlank() } ?: pendingToken
                        checkSyncToken(request.id)
                        withContext(Dispatchers.IO) { DiscordRpc.clearActivity(clearToken, settings) }
                    }
                }
                checkSyncToken(request.id)
                DiscordRpc.disconnect(true)
                pendingToken = null
                true
            }
            is ShowPresence -> {
                setCurrentSource(null)
                checkSyncToken(request.id)
                if (song == null) return false
                // Reads the player on the main thread. An unknown duration is C.TIME_UNSET, which
                // is negative, so it fails the > 0 test below.
                val (positionMs, durationMs) = withContext(Dispatchers.Main.immediate) {
                    val current = primaryPlayer
                    Pair(current?.currentPosition ?: 0L, current?.duration ?: 0L)
                }
                // Fill in a missing duration from the player
                val track = if (song.durationSec <= 0L && durationMs > 0L) {
                    // For example, durationSec 0 and durationMs 215,400 give durationSec 215.
                    song.copy(durationSec = durationMs / 1000L)
                } else {
                    song
                }
                checkSyncToken(request.id)
                val paused = decision.state == PlayState.Paused
                // Each update takes a fresh id from the client's own counter.
                val requestId = DiscordRpc.requestCounter.incrementAndGet()
                val updated = withContext(Dispatchers.IO) {
                    DiscordRpc.updateActivity(requestId, settings, token, track, positionMs, paused)
                }
                if (!updated) {
                    false
                } else {
                    // Remembered only after a successful update with a non-blank token, so a later
                    // clear can still reach the same session.
                    if (!token.isBlank()) {
                        pendingToken = token
                    }
                    // Stores the decision's track and state, not the possibly patched song, for
                    // planPresence to compare on later requests.
                    playbackState = PresenceSnapshot(decision.track, decision.state, System.currentTimeMillis())
                    true
                }
            }
            is HoldPresence -> {
                // Sends nothing; holding the source arms its expiry watcher, which posts the next
                // request.
                setCurrentSource(plan.source)
                true
            }
        }
    }

    /**
     * The lambdas let the controller read the current player fields, which turn null after
     * teardown. Crossfade settings are read once, when the controller is created.
     */
    private fun createDeckController(): DeckController {
        val container = (application as CarmenApp).container
        return DeckController(
            container.appScope,
            { primaryPlayer },
            { secondaryPlayer },
            container.settings.crossfadeEnabled.value,
            container.settings.crossfadeSeconds.value
        )
    }

    companion object {
        private const val USER_AGENT =
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36"

        @JvmField
        val cacheProvider = MediaCacheProvider()
        @Volatile
        @JvmField
        var instance: PlaybackService? = null
        @Volatile
        @JvmField
        var cacheInstance: SimpleCache? = null

        @JvmStatic
        fun restartLofiJob(service: PlaybackService) {
            service.lofiJob?.cancel()
            val app = service.application as? CarmenApp ?: return
            val container = app.container
            if (!container.settings.autoLofiEnabled.value) return
            service.lofiJob = container.appScope.launch(Dispatchers.Main.immediate) {
                container.runLofiScheduler(service)
            }
        }

        @JvmStatic
        fun updateHapticEnabled(service: PlaybackService) {
            val settings = (service.application as? CarmenApp)?.container?.settings
            val allow = (settings?.hapticsEnabled?.value ?: false) && !service.suppressErrors
            service.primaryPlayerSink.enabled = allow
            service.secondaryPlayerSink.enabled = allow
        }

        @JvmStatic
        fun isVoiceSearchPackage(service: PlaybackService, packageName: String): Boolean =
            packageName != service.packageName && packageName.lowercase(Locale.ROOT).let {
                it.contains("search") || it.contains("assistant") || it.contains("voice") ||
                    it.contains("googlequicksearchbox") || it.contains("bixby") || it.contains("cortana")
            }

        @JvmStatic
        fun restartPresetJob(service: PlaybackService) {
            val container = (service.application as? CarmenApp)?.container ?: return
            service.presetJob?.cancel()
            service.presetJob = container.appScope.launch(Dispatchers.Main.immediate) {
                container.applyAudioPreset(service)
            }
        }

        @JvmStatic
        fun updateSessionButtons(service: PlaybackService, isFav: Boolean, lofiOn: Boolean) {
            val session = service.mediaSession ?: return
            val favoriteButton = CommandButton.Builder(if (isFav) CommandButton.ICON_HEART_FILLED else CommandButton.ICON_HEART_UNFILLED)
                .setSessionCommand(SessionCommand("com.example.muzo.ACTION_FAVORITE", Bundle.EMPTY))
                .setCustomIconResId(if (isFav) R.drawable.ic_favorite else R.drawable.ic_favorite_border)
                .setDisplayName(if (isFav) "Favorited" else "Favorite")
                .setEnabled(true)
                .build()

            val lofiButton = CommandButton.Builder(CommandButton.ICON_UNDEFINED)
                .setSessionCommand(SessionCommand("com.example.muzo.ACTION_LOFI", Bundle.EMPTY))
                .setCustomIconResId(R.drawable.ic_lofi_wave)
                .setDisplayName(if (lofiOn) "Lo-Fi On" else "Lo-Fi Off")
                .setEnabled(true)
                .build()

            session.setCustomLayout(listOf(favoriteButton, lofiButton))
        }

        @JvmStatic
        fun applyAudioAttributes(service: PlaybackService, player: ExoPlayer, handleAudioFocus: Boolean) {
            val mixWithOthers = (service.application as CarmenApp).container.settings.mixWithOtherApps.value
            val attrs = AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).setUsage(C.USAGE_MEDIA)
                .setAllowedCapturePolicy(player.audioAttributes.allowedCapturePolicy).build()
            player.setAudioAttributes(attrs, handleAudioFocus && !mixWithOthers)
            player.setHandleAudioBecomingNoisy(handleAudioFocus && !mixWithOthers)
        }

        @JvmStatic
        suspend fun handleSyncRequest(service: PlaybackService, request: SyncRequest) {
            val waiters = service.drainPending()
            try {
                service.checkSyncToken(request.id)
                val app = service.application as? CarmenApp ?: return
                val settings = app.container.settings
                val discordEnabled = settings.discordEnabled.value
                val token = settings.discordToken.value ?: ""
                val hasToken = !token.isBlank()
                val showWhenPaused = settings.discordShowWhenPaused.value
                // The song is the current item's tag, or null when there is no item or the tag is
                // not a Song.
                val (song, isPlaying, trackEnded, playerState) = withContext(Dispatchers.Main.immediate) {
                    val player = service.primaryPlayer
                    Quadruple(
                        player?.currentMediaItem?.localConfiguration?.tag as? Song,
                        player?.isPlaying == true,
                        player?.playbackState == Player.STATE_ENDED,
                        player?.playbackState ?: Player.STATE_IDLE
                    )
                }
                if (trackEnded) service.audioMode = PresenceMode.FollowPreference
                val inputs = PresenceInputs(
                    discordEnabled,
                    hasToken,
                    song,
                    isPlaying,
                    showWhenPaused,
                    service.audioMode,
                    service.stopRequested,
                    trackEnded,
                    playerState
                )
                val context = SyncContext(System.currentTimeMillis(), service.currentSource, service.playbackState)
                val state = buildPresenceState(inputs)
                val decision = decidePresence(inputs, state)
                val plan = planPresence(decision, context)
                val next = plan.decision
                service.checkSyncToken(request.id)
                // Pending waiters force an apply, so refresh callers get a real result instead of
                // a skip.
                val forced = request.force || waiters.isNotEmpty()
                if (!forced && next == service.lastResult) {
                    completeDeferreds(waiters, true)
                    return
                }
                val applied = service.applyPlan(request, plan, token, song)
                if (applied) {
                    service.lastResult = next
                }
                // Under a hold the waiters wait for the request posted when the held source
                // expires.
                if (next is HoldPresence) {
                    service.enqueueDeferreds(waiters)
                } else {
                    completeDeferreds(waiters, applied)
                }
            } catch (e: StaleSyncRequestException) {
                // A newer request will answer the waiters
                service.enqueueDeferreds(waiters)
            } catch (e: CancellationException) {
                // Coroutine cancellation answers the waiters with false and rethrows, which stops
                // the consumer loop.
                completeDeferreds(waiters, false)
                throw e
            } catch (e: Exception) {
                // Failed, not thrown: the consumer loop goes on with the next request.
                completeDeferreds(waiters, false)
                AppLog.log("discord", "presence sync failed: ${AppLog.describe(e)}", true)
            }
        }

        @JvmStatic
        fun completeDeferreds(list: List<CompletableDeferred<Boolean>>, result: Boolean) { list.forEach { if (!it.isCompleted && !it.isCancelled) it.complete(result) } }
    }
}
