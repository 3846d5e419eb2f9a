package unnamed

import androidx.media3.common.Player
import com.alvinex.muzo.yt.Song
import kotlinx.coroutines.delay

/** A request to bring Discord presence in step with playback; only the newest id is live. */
data class SyncRequest(val id: Long, val reason: String, val force: Boolean)

class StaleSyncRequestException(message: String) : Exception(message)

data class Quadruple<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)

/** Presence for the current track: follow the user's settings, or hide it until the track ends. */
enum class PresenceMode { FollowPreference, HiddenForTrack }

enum class PlayState { Playing, Paused }

/** What the service passes to the presence rules. */
data class PresenceInputs(
    val discordEnabled: Boolean,
    val hasToken: Boolean,
    val song: Song?,
    val isPlaying: Boolean,
    val showWhenPaused: Boolean,
    val mode: PresenceMode,
    val stopRequested: Boolean,
    val trackEnded: Boolean,
    val playerState: Int,
)

/** What presence last showed, and when. */
data class PresenceSnapshot(val track: Song, val state: PlayState, val time: Long)

data class SyncContext(val now: Long, val currentSource: ActivitySource?, val playbackState: PresenceSnapshot?)

/** A hold on what shows, until [expiresAt] (ms since the epoch). */
class ActivitySource(val expiresAt: Long) {
    fun isExpired(now: Long) = now >= expiresAt

    suspend fun awaitExpiry() = delay((expiresAt - System.currentTimeMillis()).coerceAtLeast(0L))
}

/** Why presence is cleared; PlaybackService.applyPlan acts on each reason. */
enum class ClearReason {
    /** Presence switched off: disconnect without clearing. */
    Disabled,
    /** No token left: clear, then disconnect fully. */
    NoToken,
    /** Nothing to show. */
    NoSong,
    /** Paused, and presence is not shown while paused. */
    PausedHidden,
    /** The track ended. */
    TrackEnded,
    /** The service is stopping: clear, then disconnect fully. */
    Stopping,
    /** The player is idle. */
    PlayerIdle,
    /** Hidden for the current track. */
    HiddenForTrack,
}

sealed interface PresenceDecision

data class ClearPresence(val reason: ClearReason) : PresenceDecision

data class ShowPresence(val track: Song, val state: PlayState) : PresenceDecision

/** Keep what shows; the plan's source says until when. */
data object HoldPresence : PresenceDecision

data class PresencePlan(val decision: PresenceDecision, val source: ActivitySource?)

/** How long a pause keeps the playing track showing before it is cleared. */
const val PAUSE_GRACE_MS = 5_000L

fun buildPresenceState(inputs: PresenceInputs): PlayState = if (inputs.isPlaying) PlayState.Playing else PlayState.Paused

fun decidePresence(inputs: PresenceInputs, state: PlayState): PresenceDecision {
    val song = inputs.song
    return when {
        !inputs.discordEnabled -> ClearPresence(ClearReason.Disabled)
        !inputs.hasToken -> ClearPresence(ClearReason.NoToken)
        inputs.stopRequested -> ClearPresence(ClearReason.Stopping)
        song == null -> ClearPresence(ClearReason.NoSong)
        inputs.trackEnded -> ClearPresence(ClearReason.TrackEnded)
        inputs.playerState == Player.STATE_IDLE -> ClearPresence(ClearReason.PlayerIdle)
        inputs.mode == PresenceMode.HiddenForTrack -> ClearPresence(ClearReason.HiddenForTrack)
        state == PlayState.Paused && !inputs.showWhenPaused -> ClearPresence(ClearReason.PausedHidden)
        else -> ShowPresence(song, state)
    }
}

/**
 * A pause that would clear a playing track holds it for [PAUSE_GRACE_MS] instead, under one source
 * that expires then; once that source has expired the clear goes through.
 */
fun planPresence(decision: PresenceDecision, context: SyncContext): PresencePlan {
    val pausedWhilePlaying = decision == ClearPresence(ClearReason.PausedHidden) &&
        context.playbackState?.state == PlayState.Playing
    if (!pausedWhilePlaying) return PresencePlan(decision, null)
    val source = context.currentSource ?: ActivitySource(context.now + PAUSE_GRACE_MS)
    return if (source.isExpired(context.now)) PresencePlan(decision, null) else PresencePlan(HoldPresence, source)
}
