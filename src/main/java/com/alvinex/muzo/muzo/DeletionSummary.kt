/*
 * Serializable holder for a username, email and four counts; absent keys decode as empty or zero.
 */
package com.alvinex.muzo.muzo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeletionSummary(
    val username: String = "",
    val email: String = "",
    @SerialName("playlistsCount") val playlists: Int = 0,
    @SerialName("historyCount") val history: Int = 0,
    @SerialName("favoritesCount") val favorites: Int = 0,
    @SerialName("followedCount") val followed: Int = 0,
)
