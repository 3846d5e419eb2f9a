/*
 * Holds a pinned song, playlist or album as a serializable record that can be rebuilt into the
 * matching YtItem by its type.
 */
package com.alvinex.muzo.data

import com.alvinex.muzo.yt.CollectionKind
import com.alvinex.muzo.yt.Song
import com.alvinex.muzo.yt.YtCollection
import com.alvinex.muzo.yt.YtItem
import kotlinx.serialization.Serializable

@Serializable
data class PinnedItem(
    val id: String,
    val type: PinnedType,
    val title: String,
    val subtitle: String? = null,
    val thumbnail: String? = null,
    val url: String,
    val pinnedAt: Long = System.currentTimeMillis(),
) {
    /**
     * The subtitle becomes the song's artist or the collection's author.
     */
    fun toYtItem(): YtItem = when (type) {
        // Song is built without url, so the stored url is not used here. A null subtitle becomes
        // an empty artist.
        PinnedType.Song -> Song(id = id, title = title, artist = subtitle.orEmpty(), thumbnail = thumbnail)
        PinnedType.Playlist -> YtCollection(id = id, url = url, title = title, author = subtitle, thumbnail = thumbnail, kind = CollectionKind.Playlist)
        PinnedType.Album -> YtCollection(id = id, url = url, title = title, author = subtitle, thumbnail = thumbnail, kind = CollectionKind.Album)
    }
}
