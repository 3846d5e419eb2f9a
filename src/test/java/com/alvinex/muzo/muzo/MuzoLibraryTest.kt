/*
 * Drives the library against the in-memory backend at t.muzo and checks both what reaches that
 * server and what the library exposes through its state flows. Each test signs up first, so later
 * library calls write to that signed-in account. It then calls library methods and waits with
 * idleUntil until the server account or a flow shows the effect, because plays and queued
 * mutations finish asynchronously. JUnit builds a new instance, and so a new TestApp, for each
 * test, and stop() tears that app down afterwards.
 */
package com.alvinex.muzo.muzo

import com.alvinex.muzo.TestApp
import com.alvinex.muzo.idleUntil
import com.alvinex.muzo.yt.Artist
import com.alvinex.muzo.yt.Song
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MuzoLibraryTest {
    private val t = TestApp()
    private val account = t.container.muzoAccount
    private val library = t.container.muzoLibrary
    private fun song(id: String) = Song(id = id, title = "T$id", artist = "A")

    @After
    fun stop() = t.stop()

    private fun signUp(email: String) = runBlocking { account.signUp(email.substringBefore('@'), email, "secret1") }.getOrThrow()

    @Test
    fun trendingCountsListenersAcrossAccounts() {
        signUp("a@x.io")
        library.recordPlay(song("hit"))
        library.recordPlay(song("other"))
        // Both plays must be stored under account a before b signs up, so each play is counted for
        // the account that made it.
        idleUntil("plays recorded") { t.muzo.account("a@x.io")!!.history.size == 2 }
        signUp("b@x.io")
        library.recordPlay(song("hit"))
        idleUntil("second play") { t.muzo.account("b@x.io")!!.history.size == 1 }
        // Refreshing after sign-out still works because the server answers trending without a
        // token. Listeners are counted per account, so "hit" (played by a and b) ranks above
        // "other" (played by a only).
        account.signOut()
        runBlocking { library.refreshTrending() }
        assertEquals(listOf("hit", "other"), library.trending.value.map { it.id })
        // The refreshed list is also written to a cache file next to library.json.
        assertTrue(File(t.app.filesDir, "muzo/library.json.trending").exists())
    }

    @Test
    fun importLocalUploadsEachPartAndSummarizes() {
        signUp("a@x.io")
        val summary = runBlocking {
            library.importLocal(
                history = listOf(song("h1"), song("h2")),
                favorites = emptyList(),
                playlists = listOf(PlaylistImport("Mix", songs = listOf(song("p1").toPayload()))),
                followed = listOf(Artist(id = "", url = "https://music.youtube.com/channel/UC1", title = "Band")),
            )
        }
        // Favorites were empty, and the summary has no clause for them.
        assertEquals("Uploaded 2 plays, 1 playlists, 1 artists", summary)
        idleUntil("followed artists") { library.followedIds.value.isNotEmpty() }
        // One imported artist gives four entries in followedIds. One of them is the channel URL
        // rewritten from /channel/UC1 to /browse/UC1.
        assertEquals(4, library.followedIds.value.size)
        assertTrue("https://music.youtube.com/browse/UC1" in library.followedIds.value)
        // The single imported song shows up as songCount 1.
        assertEquals(1, library.playlists.value.single().songCount)
    }

    @Test
    fun mutationsReachTheServerInOrder() {
        signUp("a@x.io")
        val band = Artist(id = "UC9", url = "u", title = "Band")
        library.toggleFavorite(song("f"))
        // The heart is awaited before it is toggled off again, so the removal follows an add that
        // has already landed.
        idleUntil("heart on") { "f" in library.favoriteIds.value }
        library.toggleFavorite(song("f"))
        library.setFollowed(band, true)
        idleUntil("followed") { "UC9" in library.followedIds.value }
        library.toggleFollowed(band)
        library.recordPlay(song("h"))
        library.removeFromHistory("h")
        val playlist = runBlocking { library.createPlaylistWithCover("Cover", null, byteArrayOf(9, 8)) }!!
        library.renamePlaylist(playlist, "Renamed")
        // The rename is the only PUT on playlists and comes last, so once it has arrived every
        // earlier queued mutation has been sent.
        idleUntil("queue drained") { t.muzo.requests.count { it.startsWith("PUT /api/playlists") } == 1 }
        val stored = t.muzo.account("a@x.io")!!
        // Each add here was undone by a later call, so the account ends empty only if the adds and
        // removals arrived in the order they were made.
        assertTrue(stored.favorites.isEmpty() && stored.artists.isEmpty() && stored.history.isEmpty())
        assertTrue(stored.playlists.single().toString().contains("Renamed"))
        // The cover bytes went to the image host, which stores its first upload at /i/1.
        assertEquals(t.images.url + "/i/1", library.playlists.value.single().cover)
        // A second upload is stored at /i/2, and name = "New" also renames the playlist, which the
        // flow shows once the edit lands.
        val updated = runBlocking { library.uploadPlaylistCover(playlist.id, byteArrayOf(7), name = "New") }.getOrThrow()
        assertEquals(t.images.url + "/i/2", updated.cover)
        idleUntil("edited playlist") { library.playlists.value.single().name == "New" }
        library.deletePlaylist(playlist.id)
        idleUntil("playlist deleted") { t.muzo.account("a@x.io")!!.playlists.isEmpty() }
    }

    @Test
    fun startRestoresTheCacheWithoutDuplicates() {
        // The cache repeats song "a" in history and song "x" in the playlist, and carries a stale
        // songCount of 3.
        val cached = MuzoSyncedData(
            history = listOf(MuzoSong("a"), MuzoSong("b"), MuzoSong("a")),
            playlists = listOf(MuzoPlaylist(id = 1, songCount = 3, songs = listOf(MuzoSong("x"), MuzoSong("x")))),
        )
        File(t.app.filesDir, "muzo/library.json").apply { parentFile!!.mkdirs() }
            .writeText(MuzoClient.json.encodeToString(MuzoSyncedData.serializer(), cached))
        library.start()
        // Restoring drops the duplicate "a", which leaves two entries, and the playlist counts its
        // one distinct song.
        idleUntil("cache restored") { library.history.value.size == 2 }
        assertEquals(1, library.playlists.value.single().songCount)
        assertTrue(library.loaded.value)
    }
}
