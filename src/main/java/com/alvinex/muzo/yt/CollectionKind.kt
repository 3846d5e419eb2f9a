/*
 * Serializable kinds of collection: album, playlist, single or show.
 */
package com.alvinex.muzo.yt

import kotlinx.serialization.Serializable

@Serializable
enum class CollectionKind { Album, Playlist, Single, Show }
