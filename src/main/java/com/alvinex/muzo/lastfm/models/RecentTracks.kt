/*
 * Serializable recent-tracks reply: a list of tracks, each with a name and an optional artist,
 * album and "@attr" object.
 */
package com.alvinex.muzo.lastfm.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RecentTracks(
    val track: List<RecentTrack> = emptyList(),
)

@Serializable
data class RecentTrack(
    val name: String,
    val artist: RecentTrackArtist? = null,
    val album: RecentTrackAlbum? = null,
    @SerialName("@attr") val attr: RecentTrackAttr? = null,
)
