/*
 * Holds a message, playlist and song counts, and error texts decoded from serialized input,
 * mapping the snake_case keys to these property names.
 */
package com.alvinex.muzo.muzo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a key missing from the input decodes to an empty string, zero or
 * an empty list instead of failing.
 */
@Serializable
data class BulkPlaylistResult(
    val message: String = "",
    @SerialName("playlists_created") val created: Int = 0,
    @SerialName("playlists_matched")  val matched: Int = 0,
    @SerialName("songs_added") val songsAdded: Int = 0,
    @SerialName("songs_failed") val songsFailed: Int = 0,
    val errors: List<String> = emptyList()
)
