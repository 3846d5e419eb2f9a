/*
 * Checks data models with no device: kotlinx.serialization round trips and defaults of the home
 * screen state and shelves, the rules deciding whether a song's thumbnail is a video frame, the
 * subtitle and URL strings of songs and collections, how pinned items turn into songs or
 * collections, and decoding of Last.fm JSON whose keys such as "#text" and "@attr" map to Kotlin
 * properties.
 */
package com.alvinex.muzo

import com.alvinex.muzo.data.PinnedItem
import com.alvinex.muzo.data.PinnedType
import com.alvinex.muzo.lastfm.models.RecentTracksResponse
import com.alvinex.muzo.lastfm.models.TopArtists
import com.alvinex.muzo.lastfm.models.TrackInfoResponse
import com.alvinex.muzo.ui.screens.HomeState
import com.alvinex.muzo.yt.Artist
import com.alvinex.muzo.yt.CollectionKind
import com.alvinex.muzo.yt.Shelf
import com.alvinex.muzo.yt.ShelfLayout
import com.alvinex.muzo.yt.Song
import com.alvinex.muzo.yt.YtCollection
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelsTest {
    /**
     * ignoreUnknownKeys lets JSON fields with no matching model property be skipped instead of
     * failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Fixes id, title and artist so each case varies only the thumbnail and the isVideo flag.
     */
    private fun song(thumbnail: String?, isVideo: Boolean = false) =
        Song(id = "v1", title = "T", artist = "A", thumbnail = thumbnail, isVideo = isVideo)

    @Test
    fun homeStateSurvivesEncodeAndDecode() {
        val songs = listOf(Song(id = "s1", title = "One", artist = "A", album = "B", durationSec = 200))
        // The list mixes a Song, a YtCollection and an Artist, so equality after the round trip
        // requires each item to decode back as its own subtype.
        val mixed = listOf(
            songs[0],
            YtCollection(id = "p", url = "u/p", title = "P", kind = CollectionKind.Album),
            Artist(id = "a", url = "u/a", title = "Art"),
        )
        val state = HomeState(
            loading = false,
            curatedForYou = songs,
            ytmQuickPicks = mixed,
            shelves = listOf(Shelf(id = "sh", title = "Mixed", items = mixed, layout = ShelfLayout.Wide)),
        )
        assertEquals(state, json.decodeFromString<HomeState>(json.encodeToString(state)))
        // The JSON leaves out layout, so the decoded shelf takes its default.
        val shelf = json.decodeFromString<Shelf>("""{"id":"x","title":"X","items":[]}""")
        assertEquals(ShelfLayout.Grid, shelf.layout)
        // An Artist's key is its url.
        assertEquals("u/a", mixed[2].key)
    }

    @Test
    fun videoThumbnailExclusionsWinOverVideoHints() {
        // A null thumbnail is never a video thumbnail, even with isVideo set.
        assertFalse(song(null, isVideo = true).isVideoThumbnail())
        assertFalse(song("https://lh3.googleusercontent.com/x=w120-h90", isVideo = true).isVideoThumbnail())
        // Of the size-tagged URLs, the square 544x544 and the "=s120" ones are not video, the
        // 544x306 one is; untagged URLs follow the isVideo flag.
        assertFalse(song("https://i.ytimg.com/vi/x/hqdefault.jpg=w544-h544").isVideoThumbnail())
        assertFalse(song("https://example.com/a=s120").isVideoThumbnail())
        assertTrue(song("https://i.ytimg.com/vi/x/a.jpg=w544-h306").isVideoThumbnail())
        assertTrue(song("https://example.com/a.jpg", isVideo = true).isVideoThumbnail())
        assertFalse(song("https://example.com/a.jpg").isVideoThumbnail())
    }

    @Test
    fun subtitlesAndUrls() {
        // A blank artist becomes "Unknown artist", joined to the album with " • "; with no album
        // only the artist shows.
        assertEquals("Unknown artist • B", Song(id = "x", title = "T", artist = " ", album = "B").subtitle)
        assertEquals("A", Song(id = "x", title = "T", artist = "A").subtitle)
        assertEquals("https://www.youtube.com/watch?v=x", Song(id = "x", title = "T", artist = "A").url)
        // An album with an author shows kind and author, a playlist with none shows its track
        // count, and a single with neither shows only its kind.
        assertEquals("Album • Me", YtCollection(id = "c", url = "u", title = "C", author = "Me", trackCount = 3, kind = CollectionKind.Album).subtitle)
        assertEquals("Playlist • 12 tracks", YtCollection(id = "c", url = "u", title = "C", trackCount = 12).subtitle)
        assertEquals("Single", YtCollection(id = "c", url = "u", title = "C", kind = CollectionKind.Single).subtitle)
    }

    @Test
    fun pinnedItemsBecomeTheirYtItems() {
        // PinnedItem takes (id, type, title, subtitle, thumbnail, url); a song with a null
        // subtitle gets an empty artist.
        val song = PinnedItem("s", PinnedType.Song, "Song", null, "t.jpg", "url").toYtItem() as Song
        assertEquals(Song(id = "s", title = "Song", artist = "", thumbnail = "t.jpg"), song)
        // For a playlist the subtitle becomes the author and the url is kept.
        val playlist = PinnedItem("p", PinnedType.Playlist, "P", "Me", "t.jpg", "u/p").toYtItem() as YtCollection
        assertEquals(YtCollection(id = "p", url = "u/p", title = "P", author = "Me", thumbnail = "t.jpg"), playlist)
        val album = PinnedItem("a", PinnedType.Album, "A", "Band", null, "u/a").toYtItem() as YtCollection
        // The Album pinned type sets the collection's kind, which the subtitle then names.
        assertEquals(CollectionKind.Album, album.kind)
        assertEquals("Album • Band", album.subtitle)
    }

    @Test
    fun lastFmResponsesDecode() {
        val recent = json.decodeFromString<RecentTracksResponse>(
            """{"recenttracks":{"track":[{"name":"N","artist":{"#text":"Art","mbid":""},
            "album":{"#text":"Alb"},"@attr":{"nowplaying":"true"}}],"@attr":{"user":"u"}}}""",
        )
        val track = recent.recenttracks.track.single()
        // "#text" decodes to text and "@attr" to attr, for the track and for the response.
        assertEquals("Art", track.artist?.text)
        assertEquals("Alb", track.album?.text)
        assertEquals("true", track.attr?.nowplaying)
        val top = json.decodeFromString<TopArtists>("""{"artist":[{"name":"X","playcount":"7"}],"@attr":{"user":"u"}}""")
        assertEquals("7", top.artist.single().playcount)
        assertEquals("u", top.attr?.user)
        val info = json.decodeFromString<TrackInfoResponse>("""{"track":{"toptags":{"tag":[{"name":"rock"}]}}}""")
        assertEquals("rock", info.track.toptags?.tag?.single()?.name)
        // A track with no toptags key decodes toptags as null.
        assertNull(json.decodeFromString<TrackInfoResponse>("""{"track":{}}""").track.toptags)
    }
}
