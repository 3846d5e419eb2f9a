/*
 * Deserializes a JSON object whose single required "recenttracks" key holds a RecentTracks value.
 */
package com.alvinex.muzo.lastfm.models

import kotlinx.serialization.Serializable

@Serializable
data class RecentTracksResponse(
    val recenttracks: RecentTracks
)
