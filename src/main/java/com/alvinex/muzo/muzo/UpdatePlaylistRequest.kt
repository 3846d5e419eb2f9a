package com.alvinex.muzo.muzo

import kotlinx.serialization.Serializable

// ── Playlist request models ───────────────────────────────────────────────

@Serializable
data class UpdatePlaylistRequest(
    val name: String? = null,
    val cover: String? = null,
)
