/*
 * Holds four user counters, each decoding to zero when its key is absent.
 */
package com.alvinex.muzo.muzo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties drop the _count suffix, so JSON history_count reads as history.
 */
@Serializable
data class MuzoStats(
    @SerialName("history_count") val history: Int = 0,
    @SerialName("favorites_count") val favorites: Int = 0,
    @SerialName("playlists_count") val playlists: Int = 0,
    @SerialName("followed_artists_count") val followedArtists: Int = 0,
)
