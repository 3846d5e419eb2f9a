/*
 * Serializable kinds of pinned item: a song, a playlist or an album.
 */
package com.alvinex.muzo.data

import kotlinx.serialization.Serializable

@Serializable
enum class PinnedType { Song, Playlist, Album }
