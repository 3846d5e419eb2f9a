/*
 * Sends a favorite add or removal straight to the client, skipping local state.
 */
package com.alvinex.muzo.muzo

import com.alvinex.muzo.yt.Song

internal suspend fun MuzoLibrary.setFavorite(
    song: Song,
    favorite: Boolean,
) = if (favorite) {
    client.addFavorite(song.toPayload())
} else {
    client.removeFavorite(song.id)
}
