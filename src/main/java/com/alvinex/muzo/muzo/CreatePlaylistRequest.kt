/*
 * Serializable request body for creating a playlist, where only name is required.
 */
package com.alvinex.muzo.muzo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * coverUrl is serialized under the key cover_url, while cover keeps its own name.
 */
@Serializable
data class CreatePlaylistRequest(
    val name: String,
    val description: String? = null,
    @SerialName("cover_url") val coverUrl: String? = null,
    val cover: String? = null
)
