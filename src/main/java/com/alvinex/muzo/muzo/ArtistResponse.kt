/*
 * Missing fields fall back to an empty message and a default MuzoArtist().
 */
package com.alvinex.muzo.muzo

import kotlinx.serialization.Serializable

@Serializable
data class ArtistResponse(
    val message: String = "",
    val artist: MuzoArtist = MuzoArtist(),
)
