package com.alvinex.muzo.muzo

import kotlinx.serialization.Serializable

/** Reply to a playlist create or edit: the server's copy of the playlist. */
@Serializable
data class PlaylistResponse(
    val message: String = "",
    val playlist: MuzoPlaylist = MuzoPlaylist(),
)
