package unnamed

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.coroutines.ExperimentalForInheritanceCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The app's settings, kept in SharedPreferences; each value is a StateFlow that [Setting.set] changes. */
class AppSettings(context: Context) {
    private val prefs = context.getSharedPreferences("carmen_settings", Context.MODE_PRIVATE)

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

    private fun string(key: String, default: String) =
        Setting(prefs, key, prefs.getString(key, default)!!) { putString(key, it) }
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
