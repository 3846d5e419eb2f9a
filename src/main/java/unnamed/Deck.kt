package unnamed

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Crossfades into the next song: near the end of the primary player's song, the secondary player
 * starts the next one and the volumes cross over [crossfadeSeconds]; the primary then moves on to the
 * next song where the secondary has got to, and the secondary stops.
 */
class DeckController(
    private val scope: CoroutineScope,
    private val primary: () -> ExoPlayer?,
    private val secondary: () -> ExoPlayer?,
    private val crossfadeEnabled: Boolean,
    private val crossfadeSeconds: Int,
) {
    private var job: Job? = null
    private var fading = false

    fun start() {
        if (!crossfadeEnabled || crossfadeSeconds <= 0 || job != null) return
        job = scope.launch {
            while (isActive) {
                delay(TICK_MS)
                val main = primary() ?: continue
                val remaining = main.duration - main.currentPosition
                if (!fading && main.isPlaying && main.hasNextMediaItem() && main.duration > 0 && remaining <= crossfadeSeconds * 1000L) {
                    fadeIntoNext(main)
                }
            }
        }
    }

    /** Ends a crossfade at once (a user skip wins over it). */
    fun cancelFade() {
        fading = false
        primary()?.volume = 1f
        secondary()?.run { stop(); clearMediaItems() }
    }

    fun release() {
        job?.cancel()
        job = null
        cancelFade()
    }

    private suspend fun fadeIntoNext(main: ExoPlayer) {
        val deck = secondary() ?: return
        fading = true
        val nextIndex = main.nextMediaItemIndex
        deck.setMediaItem(main.getMediaItemAt(nextIndex))
        deck.volume = 0f
        deck.prepare()
        deck.play()
        val steps = (crossfadeSeconds * 1000L / TICK_MS).toInt().coerceAtLeast(1)
        for (step in 1..steps) {
            if (!fading) return
            delay(TICK_MS)
            val share = step.toFloat() / steps
            main.volume = 1f - share
            deck.volume = share
        }
        if (!fading) return
        main.seekTo(nextIndex, deck.currentPosition)
        fading = false
        main.volume = 1f
        deck.stop()
        deck.clearMediaItems()
    }

    private companion object {
        const val TICK_MS = 250L
    }
}

/** The session's player: the primary player, where a skip or seek first ends a running crossfade. */
@UnstableApi
class SessionPlayer(player: Player, private val controller: DeckController) : ForwardingPlayer(player) {
    override fun seekToNext() {
        controller.cancelFade()
        super.seekToNext()
    }

    override fun seekToPrevious() {
        controller.cancelFade()
        super.seekToPrevious()
    }

    override fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        controller.cancelFade()
        super.seekTo(mediaItemIndex, positionMs)
    }
}
