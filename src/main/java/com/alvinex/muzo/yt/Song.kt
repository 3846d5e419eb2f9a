/*
 * Holds one serializable track's metadata and derives display text, a watch link and a guess at
 * whether its thumbnail is a video frame.
 */
package com.alvinex.muzo.yt

import java.util.regex.Pattern
import kotlinx.serialization.Serializable

@Serializable
data class Song(
    val id: String,
    override val title: String,
    val artist: String,
    val artistUrl: String? = null,
    val album: String? = null,
    val albumUrl: String? = null,
    override val thumbnail: String? = null,
    val durationSec: Long = 0L,
    val views: Long = 0L,
    val isVideo: Boolean = false,
    val addedAt: String? = null,
) : YtItem {
    /**
     * Identity comes only from id, so two songs with the same id share a key.
     */
    override val key: String get() = id

    /**
     * For example, artist "A" with album "B" gives "A • B", while a null or blank album leaves
     * just "A".
     */
    val subtitle: String
        get() = buildString {
            append(if (artist.isBlank()) "Unknown artist" else artist)
            if (!album.isNullOrBlank()) append(" • ").append(album)
        }

    val url: String get() = "https://www.youtube.com/watch?v=$id"

    val videoId: String get() = id

    fun isVideoThumbnail(): Boolean {
        val thumbUrl = thumbnail
        if (thumbUrl == null) return false
        
        // Image-host URLs and square-sized thumbnails are not video thumbnails
        if (thumbUrl.contains("googleusercontent.com") || 
            thumbUrl.contains("ggpht.com") || 
            Pattern.compile("=w(\\d+)-h\\1").matcher(thumbUrl).find() ||
            Pattern.compile("=s\\d+").matcher(thumbUrl).find()) {
            // The \\1 backreference matches only equal width and height, so "=w544-h544" counts as
            // square but "=w544-h300" does not; this exit wins even when isVideo is true.
            return false
        }

        // Otherwise the flag or any one of these URL fragments is enough to report a video
        // thumbnail.
        return isVideo ||
            thumbUrl.contains("/vi/") ||
            thumbUrl.contains("hqdefault") ||
            thumbUrl.contains("mqdefault") ||
            thumbUrl.contains("sddefault") ||
            thumbUrl.contains("maxresdefault") ||
            thumbUrl.contains("hq720")
    }
}
