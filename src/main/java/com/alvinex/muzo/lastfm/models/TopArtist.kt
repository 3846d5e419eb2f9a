/*
 * Serializable artist entry: a required name and an optional play count string.
 */
package com.alvinex.muzo.lastfm.models

import kotlinx.serialization.Serializable

@Serializable
data class TopArtist(
    val name: String,
    val playcount: String? = null,
)
