/*
 * Models a deserialized top-artists payload: a list of artists plus optional attributes.
 */
package com.alvinex.muzo.lastfm.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If a key is absent, decoding uses the defaults: an empty list and null.
 */
@Serializable
data class TopArtists(
    @SerialName("artist")
    val artist: List<TopArtist> = emptyList(),
    @SerialName("@attr")
    val attr: TopArtistsAttr? = null
)
