/*
 * Serializable wrapper that carries a list of artist payloads under an artists key.
 */
package com.alvinex.muzo.muzo

import kotlinx.serialization.Serializable

@Serializable
data class ArtistsBody(val artists: List<ArtistPayload>)
