package unnamed

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.coroutines.ExperimentalForInheritanceCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The app's settings, kept in SharedPreferences; each value is a StateFlow that [Setting.set] changes. */
class AppSettings(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Base URL of the MUZO API. */
    val muzoApiUrl = string("muzo_api_url", "https://api.example")

    /** Where images (avatars, playlist covers) are uploaded. */
    val imageUploadUrl = string("image_upload_url", "https://image-upload.example/upload")

    /** The stream host that resolves a video id to its audio stream. */
    val streamHostUrl = string("stream_host_url", "https://stream.example")

    /** Base URL of Discord's API: the OAuth token endpoint and the presence endpoint. */
    val discordApiUrl = string("discord_api_url", "https://discord.com/api")

    /** The Discord access token from sign-in; null while signed out. */
    val discordToken = Setting<String?>(prefs, "discord_token", prefs.getString("discord_token", null)) {
        putString("discord_token", it)
    }

    /** Discord presence on or off, and whether it shows while paused. */
    val discordEnabled = boolean("discord_enabled", false)
    val discordShowWhenPaused = boolean("discord_show_when_paused", false)

    // ── Playback ──────────────────────────────────────────────────────────
    val cacheSizeMb = int("cache_size_mb", 512)
    val hapticsEnabled = boolean(KEY_HAPTICS, false)
    val hiFiOutput = boolean("hifi_output", false)
    val mixWithOtherApps = boolean("mix_with_other_apps", false)
    val stopOnTaskRemoved = boolean("stop_on_task_removed", false)
    val crossfadeEnabled = boolean("crossfade_enabled", false)
    val crossfadeSeconds = int("crossfade_seconds", 6)
    val lofiEnabled = boolean("lofi_enabled", false)

    /** Turns lo-fi on for the night hours. */
    val autoLofiEnabled = boolean("auto_lofi_enabled", false)

    /** The equalizer preset of the audio session; -1 leaves the sound as it is. */
    val audioPreset = int("audio_preset", -1)

    private fun boolean(key: String, default: Boolean) =
        Setting(prefs, key, prefs.getBoolean(key, default)) { putBoolean(key, it) }

    private fun int(key: String, default: Int) = Setting(prefs, key, prefs.getInt(key, default)) { putInt(key, it) }

    private fun string(key: String, default: String) =
        Setting(prefs, key, prefs.getString(key, default)!!) { putString(key, it) }

    companion object {
        const val PREFS_NAME = "carmen_settings"
        const val KEY_HAPTICS = "haptics_enabled"
    }
}

@OptIn(ExperimentalForInheritanceCoroutinesApi::class)
class Setting<T>(
    private val prefs: SharedPreferences,
    private val key: String,
    initial: T,
    private val flow: MutableStateFlow<T> = MutableStateFlow(initial),
    private val write: SharedPreferences.Editor.(T) -> Unit,
) : StateFlow<T> by flow {
    fun set(value: T) {
        prefs.edit { if (value == null) remove(key) else write(value) }
        flow.value = value
    }
}
