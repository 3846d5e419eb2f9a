package com.alvinex.muzo.muzo

import kotlinx.serialization.Serializable

// ── Upload response ───────────────────────────────────────────────────────

@Serializable
data class UploadResponse(
    val url: String = "",
    val error: String? = null,
)
