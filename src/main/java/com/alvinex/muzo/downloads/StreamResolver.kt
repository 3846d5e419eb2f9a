package com.alvinex.muzo.downloads

import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.ResolvingDataSource
import com.alvinex.muzo.muzo.MuzoClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import unnamed.AppSettings

/** A playable stream of a song. */
@Serializable
data class ResolvedStream(val url: String, val mimeType: String? = null)

/**
 * Resolves a video id to its stream at the stream host ([AppSettings.streamHostUrl]). For playback
 * it is the players' [ResolvingDataSource.Resolver]: a media item's "muzo:VIDEO_ID" URI becomes the
 * stream's URL. The container attaches it to the settings and HTTP client once.
 */
@UnstableApi
object StreamResolver : ResolvingDataSource.Resolver {
    private lateinit var settings: AppSettings
    private lateinit var http: OkHttpClient

    /** The last streams resolved for playback, so a prefetched song starts without a round trip. */
    private val playable = object : LinkedHashMap<String, ResolvedStream>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ResolvedStream>) = size > 8
    }

    fun attach(settings: AppSettings, http: OkHttpClient) = apply {
        this.settings = settings
        this.http = http
    }

    /** The media item URI that playback resolves to the stream of [videoId]. */
    fun songUri(videoId: String) = "$SCHEME:$videoId"

    suspend fun resolveSongUrl(videoId: String, forDownload: Boolean): ResolvedStream =
        withContext(Dispatchers.IO) { resolve(videoId, forDownload) }

    override fun resolveDataSpec(dataSpec: DataSpec): DataSpec {
        if (dataSpec.uri.scheme != SCHEME) return dataSpec
        val stream = runBlocking(Dispatchers.IO) { resolve(dataSpec.uri.schemeSpecificPart, false) }
        return dataSpec.withUri(android.net.Uri.parse(stream.url))
    }

    private fun resolve(videoId: String, forDownload: Boolean): ResolvedStream {
        val host = settings.streamHostUrl.value.trimEnd('/')
        val key = "$host/$videoId"
        if (!forDownload) synchronized(playable) { playable[key] }?.let { return it }
        val url = "$host/stream".toHttpUrl().newBuilder()
            .addQueryParameter("videoId", videoId)
            .addQueryParameter("download", forDownload.toString())
            .build()
        http.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val body = response.body.string()
            if (!response.isSuccessful) throw java.io.IOException("No stream for $videoId (HTTP ${response.code})")
            val stream = MuzoClient.json.decodeFromString(ResolvedStream.serializer(), body)
            if (!forDownload) synchronized(playable) { playable[key] = stream }
            return stream
        }
    }

    private const val SCHEME = "muzo"
}
