/*
 * Decoding fails without browseId or name, while a missing thumbnail becomes null.
 */
package com.alvinex.muzo.muzo

import kotlinx.serialization.Serializable

@Serializable
data class ArtistPayload(
    val browseId: String,
    val name: String,
    val thumbnail: String? = null,
)
