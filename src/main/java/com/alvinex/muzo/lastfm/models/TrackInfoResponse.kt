/*
 * Serializable wrapper; decoding fails unless the JSON has a track object.
 */
package com.alvinex.muzo.lastfm.models

import kotlinx.serialization.Serializable

@Serializable
data class TrackInfoResponse(
    val track: TrackInfo
)
