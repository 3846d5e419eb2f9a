/*
 * Converts the backend's song and artist records into the app's Song and Artist types, and those
 * types into payloads for sending. Payloads turn a blank artist and a non-positive duration into
 * null. Incoming songs have a " - Topic" suffix cut from the channel name, a missing duration set
 * to 0, and thumbnails rewritten to a larger size.
 */
package com.alvinex.muzo.muzo

import com.alvinex.muzo.yt.Artist
import com.alvinex.muzo.yt.Song

private const val ARTWORK_PX = 544

fun MuzoArtist.toArtist() =
    Artist(
        id = browseId,
        url = "https://music.youtube.com/channel/$browseId",
        title = name,
        thumbnail = thumbnail,
    )

/** Blank artist → null, non-positive duration → null, for transport. */
fun Song.toPayload() =
    SongPayload(
        videoId = id,
        title = title,
        channelName = artist.ifBlank { null },
        thumbnail = thumbnail,
        duration = durationSec.takeIf { it > 0L },
        album = album,
        added_at = addedAt,
    )

fun MuzoSong.toSong() =
    Song(
        id = videoId,
        title = title,
        artist = channelName?.substringBefore(" - Topic").orEmpty(),
        durationSec = duration ?: 0L,
        thumbnail = upgradeThumbnail(thumbnail),
        album = albumName,
        addedAt = addedAt,
    )

/** Rewrites known thumbnail size markers so the artwork is fetched at a larger size. */
private fun upgradeThumbnail(url: String?): String? {
    if (url == null || url.isBlank()) return null
    return when {
        // The width-height form is tested before the single-size form, so =w120-h120 becomes
        // =w544-h544 and =s60 becomes =s544.
        url.contains(Regex("=w\\d+-h\\d+")) -> url.replace(Regex("=w\\d+-h\\d+"), "=w$ARTWORK_PX-h$ARTWORK_PX")

        url.contains(Regex("=s\\d+")) -> url.replace(Regex("=s\\d+"), "=s$ARTWORK_PX")

        "/vi/" in url -> url.replace(Regex("/(default|mqdefault|hqdefault|sddefault)\\.jpg"), "/hq720.jpg")

        else -> url
    }
}

/**
 * A blank id falls back to the url's last path segment, so a url ending /channel/UCx gives the
 * browse id UCx.
 */
fun Artist.toPayload(): ArtistPayload =
    ArtistPayload(
        browseId = id.ifBlank { url.substringAfterLast('/') },
        name = title,
        thumbnail = thumbnail,
    )

fun MuzoTrendingSong.toSong() =
    Song(
        id = videoId,
        title = title,
        artist = channelName?.substringBefore(" - Topic").orEmpty(),
        durationSec = duration ?: 0L,
        thumbnail = upgradeThumbnail(thumbnail),
        album = albumName,
    )
