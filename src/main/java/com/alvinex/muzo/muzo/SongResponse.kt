/*
 * Serializable reply holding a message and a song, each defaulted when absent from the input.
 */
package com.alvinex.muzo.muzo

import kotlinx.serialization.Serializable

@Serializable
data class SongResponse(
    val message: String = "",
    val song: MuzoSong = MuzoSong()
)
