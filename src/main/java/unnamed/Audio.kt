package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.TeeAudioProcessor
import com.alvinex.muzo.playback.PlaybackService
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Loudness of 16-bit PCM: the peak of [buffer] as 0..1, read without moving its position. */
private fun peakOf(buffer: ByteBuffer): Float {
    val samples = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
    var peak = 0
    while (samples.remaining() >= 2) peak = maxOf(peak, abs(samples.short.toInt()))
    return peak / 32768f
}

/** Taps a player's output: the peak level of the audio just played. */
@UnstableApi
class AudioTap : TeeAudioProcessor.AudioBufferSink {
    @Volatile
    var level = 0f
        private set
    private var pcm16 = false

    override fun flush(sampleRateHz: Int, channelCount: Int, encoding: Int) {
        pcm16 = encoding == C.ENCODING_PCM_16BIT
        level = 0f
    }

    override fun handleBuffer(buffer: ByteBuffer) {
        if (pcm16) level = peakOf(buffer)
    }
}

/** Lets a player's audio reach its haptic processor only while [enabled]. */
@UnstableApi
class HapticGate : TeeAudioProcessor.AudioBufferSink {
    @Volatile
    var enabled = false
    var target: HapticProcessor? = null
    private var pcm16 = false

    override fun flush(sampleRateHz: Int, channelCount: Int, encoding: Int) {
        pcm16 = encoding == C.ENCODING_PCM_16BIT
    }

    override fun handleBuffer(buffer: ByteBuffer) {
        if (enabled && pcm16) target?.process(buffer)
    }
}

/** Turns the music's beats into vibrations: a sharp rise in level pulses the motor. */
class HapticProcessor(private val manager: HapticManager) {
    private var average = 0f

    fun process(buffer: ByteBuffer) {
        val peak = peakOf(buffer)
        if (peak > 0.2f && peak > average * 1.5f) manager.pulse(peak)
        average = average * 0.9f + peak * 0.1f
    }
}

/** The service's vibrator; stops when haptics are switched off in the settings. */
class HapticManager(service: PlaybackService) {
    private val vibrator = service.getSystemService(Vibrator::class.java)
    private val handler = Handler(service.mainLooper)
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val preferences: SharedPreferences? = service.getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE)
    val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
        if (key == AppSettings.KEY_HAPTICS && !prefs.getBoolean(key, false)) stop()
    }
    @Volatile
    private var lastPulse = 0L

    init {
        preferences?.registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    /** One short pulse, at most every 80 ms, with strength [level] (0..1). */
    fun pulse(level: Float) {
        val now = System.currentTimeMillis()
        if (vibrator == null || now - lastPulse < 80) return
        lastPulse = now
        val amplitude = (level * 255).toInt().coerceIn(1, 255)
        handler.post { vibrator.vibrate(VibrationEffect.createOneShot(30, amplitude)) }
    }

    fun stop() {
        handler.post { vibrator?.cancel() }
    }
}

/** A player's renderers, with its audio going through [tap] and [gate] (to [processor]). */
@UnstableApi
class PlaybackRenderersFactory(
    hiFi: Boolean,
    context: Context,
    private val gate: HapticGate,
    private val tap: AudioTap,
    processor: HapticProcessor,
) : DefaultRenderersFactory(context) {
    init {
        gate.target = processor
        // Hi-fi prefers extension decoders, where the app has them, over the platform's.
        if (hiFi) setExtensionRendererMode(EXTENSION_RENDERER_MODE_PREFER)
    }

    override fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioTrackPlaybackParams: Boolean): AudioSink =
        DefaultAudioSink.Builder(context)
            .setEnableFloatOutput(enableFloatOutput)
            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
            .setAudioProcessors(arrayOf(TeeAudioProcessor(tap), TeeAudioProcessor(gate)))
            .build()
}
