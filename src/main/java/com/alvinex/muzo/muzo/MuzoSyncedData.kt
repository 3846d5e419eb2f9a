/*
 * Bundles a user, stats, song lists, followed artists, playlists and notices into one
 * kotlinx-serializable value.
 */
package com.alvinex.muzo.muzo

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that lacks a key yields that default instead of
 * failing.
 */
@Serializable
data class MuzoSyncedData(
    val source: String? = null,
    val user: MuzoUser = MuzoUser(),
    val stats: MuzoStats = MuzoStats(),
    val history: List<MuzoSong> = emptyList(),
    val favorites: List<MuzoSong> = emptyList(),
    val followedArtists: List<MuzoArtist> = emptyList(),
    val playlists: List<MuzoPlaylist> = emptyList(),
    val notices: List<UserNoticeItem> = emptyList(),
    val popup_notice: UserNoticeItem? = null
)
