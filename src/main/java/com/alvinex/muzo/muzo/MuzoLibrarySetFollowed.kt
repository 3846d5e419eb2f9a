/*
 * Sends a follow or unfollow straight to the client; unfollow passes only the payload's browse id.
 */
package com.alvinex.muzo.muzo

import com.alvinex.muzo.yt.Artist

internal suspend fun MuzoLibrary.setFollowed(
    artist: Artist,
    followed: Boolean,
) = if (followed) {
    client.followArtist(artist.toPayload())
} else {
    client.unfollowArtist(artist.toPayload().browseId)
}
