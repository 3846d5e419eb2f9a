package unnamed

import com.alvinex.muzo.yt.Song
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Client of Discord's presence endpoint ([AppSettings.discordApiUrl]/presence): shows the playing
 * song as the user's "Listening to" activity and clears it.
 */
object DiscordRpc {
    /** Each update takes the next id; an update whose id is no longer the newest is dropped. */
    val requestCounter = AtomicLong(0)

    private var http = OkHttpClient()

    /** The token whose activity shows, while connected. */
    @Volatile
    private var connectedToken: String? = null

    /** The settings whose presence endpoint [connectedToken]'s activity shows at. */
    @Volatile
    private var connectedSettings: AppSettings? = null

    fun updateActivity(
        requestId: Long,
        settings: AppSettings,
        token: String,
        song: Song,
        positionMs: Long,
        paused: Boolean,
    ): Boolean {
        if (requestId != requestCounter.get() || token.isBlank()) return false
        val activity = buildJsonObject {
            put("type", 2)
            put("details", song.title)
            put("state", song.subtitle)
            put("paused", paused)
            if (!paused) {
                val start = System.currentTimeMillis() - positionMs
                put("start", start)
                if (song.durationSec > 0) put("end", start + song.durationSec * 1000)
            }
        }
        val request = Request.Builder().url(presenceUrl(settings)).header("Authorization", "Bearer $token")
            .put(activity.toString().toRequestBody("application/json".toMediaType())).build()
        // A newer update may have started while this one was built.
        if (requestId != requestCounter.get()) return false
        return send(request).also { if (it) { connectedToken = token; connectedSettings = settings } }
    }

    fun clearActivity(token: String?, settings: AppSettings): Boolean {
        val clearToken = token?.takeIf { it.isNotBlank() } ?: connectedToken ?: return false
        val request = Request.Builder().url(presenceUrl(settings)).header("Authorization", "Bearer $clearToken").delete().build()
        return send(request)
    }

    /**
     * Ends the session, and the activity it showed goes with it (off the calling thread); [full]
     * also closes the HTTP connections, so the next call starts anew.
     */
    fun disconnect(full: Boolean) {
        val token = connectedToken
        val settings = connectedSettings
        connectedToken = null
        if (token != null && settings != null) thread { clearActivity(token, settings) }
        if (full) {
            http.connectionPool.evictAll()
            http = OkHttpClient()
        }
    }

    private fun presenceUrl(settings: AppSettings) = "${settings.discordApiUrl.value.trimEnd('/')}/presence"

    private fun send(request: Request): Boolean =
        runCatching { http.newCall(request).execute().use { it.isSuccessful } }
            .onFailure { AppLog.log("discord", "presence call failed: ${AppLog.describe(it)}", true) }
            .getOrDefault(false)
}
