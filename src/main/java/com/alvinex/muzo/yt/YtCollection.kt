/*
 * Holds a serializable album, playlist, single or show, keyed by its url, and builds a one-line
 * subtitle from its kind and either its author or its track count.
 */
package com.alvinex.muzo.yt

import kotlinx.serialization.Serializable

@Serializable
data class YtCollection(
    val id: String,
    val url: String,
    override val title: String,
    val author: String? = null,
    val authorUrl: String? = null,
    override val thumbnail: String? = null,
    val trackCount: Long = 0,
    val kind: CollectionKind = CollectionKind.Playlist,
    val year: String? = null,
) : YtItem {
    override val key get() = url

    val subtitle: String
        get() = buildString {
            append(
                when (kind) {
                    CollectionKind.Album -> "Album"
                    CollectionKind.Playlist -> "Playlist"
                    CollectionKind.Single -> "Single"
                    CollectionKind.Show -> "Show"
                }
            )
            // A non-blank author wins; otherwise an Album with 12 tracks gives "Album • 12
            // tracks", and zero tracks leaves just "Album".
            when {
                !author.isNullOrBlank() -> append(" • ").append(author)
                trackCount > 0 -> append(" • ").append(trackCount).append(" tracks")
            }
        }
}
