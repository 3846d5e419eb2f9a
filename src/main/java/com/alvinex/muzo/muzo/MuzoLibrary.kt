package com.alvinex.muzo.muzo

/**
 * Returns a copy with duplicate songs removed — within each playlist (keeping first
 * occurrence, by video id) and across the whole history list — with each playlist's
 * `songCount` recomputed from its deduped list.
 */
private fun MuzoSyncedData.sanitized(): MuzoSyncedData =
    copy(
        playlists =
            playlists.map { playlist ->
                val distinct = playlist.songs.distinctBy { it.videoId }
                // songCount follows the deduped list, e.g. songs a, b, a give a count of 2, not 3.
                playlist.copy(songCount = distinct.size, songs = distinct)
            },
        history = history.distinctBy { it.videoId },
    )
