/*
 * Serializable playlist where only name lacks a default, so input without a name fails to decode.
 */
package com.alvinex.muzo.muzo

import kotlinx.serialization.Serializable

@Serializable
data class PlaylistImport(
    val name: String,
    val description: String? = null,
    val songs: List<SongPayload> = emptyList()
)
