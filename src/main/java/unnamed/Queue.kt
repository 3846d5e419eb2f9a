package unnamed

import android.content.Context
import android.content.Intent
import com.alvinex.muzo.playback.PlaybackService
import com.alvinex.muzo.yt.Song
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** The play queue: its songs, the current one's index, and whether it plays. */
data class QueueState(
    val songs: List<Song> = emptyList(),
    val index: Int = 0,
    val playing: Boolean = false,
) {
    val current: Song? get() = songs.getOrNull(index)
}

/** Owns the queue; PlaybackService's player follows [state], and reports its moves back through [sync]. */
class QueueController(private val context: Context) {
    private val _state = MutableStateFlow(QueueState())
    val state: StateFlow<QueueState> = _state.asStateFlow()

    fun setQueue(songs: List<Song>, index: Int = 0, playing: Boolean = true) {
        _state.value = QueueState(songs, index.coerceIn(0, (songs.size - 1).coerceAtLeast(0)), playing && songs.isNotEmpty())
    }

    /** Makes the queue ready for a command: starts the playback service when it is not running. */
    fun prepare() {
        if (PlaybackService.instance == null) context.startService(Intent(context, PlaybackService::class.java))
    }

    fun playPause() = _state.update { it.copy(playing = !it.playing && it.songs.isNotEmpty()) }

    fun next() = skipTo(_state.value.index + 1)

    fun previous() = skipTo(_state.value.index - 1)

    /** Makes song [index] current; an index outside the queue changes nothing. */
    fun skipTo(index: Int) = _state.update { if (index in it.songs.indices) it.copy(index = index) else it }

    /** What the player did on its own (moved to another song, paused or played). */
    fun sync(index: Int, playing: Boolean) = _state.update {
        it.copy(index = if (index in it.songs.indices) index else it.index, playing = playing)
    }
}
