/*
 * Tests the account client and library sync against the stub server: sign-up, upload of plays,
 * favorites and playlists, sign-out clearing the local copy, log-in refilling it, session restore
 * from the store, server errors surfacing as MuzoException with status and message, sign-out and
 * cache deletion on revoked tokens, promo codes setting premium, avatar upload to the image host,
 * and account deletion by a one-time code.
 */
package com.alvinex.muzo.muzo

import com.alvinex.muzo.TestApp
import com.alvinex.muzo.idleUntil
import com.alvinex.muzo.yt.Song
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.PremiumService

@RunWith(RobolectricTestRunner::class)
class MuzoAccountTest {
    private val t = TestApp()
    private val account = t.container.muzoAccount
    private val library = t.container.muzoLibrary
    private val song = Song(id = "v1", title = "First", artist = "Band", album = "LP", durationSec = 180)

    @After
    fun stop() = t.stop()

    private fun signUp(email: String = "ann@x.io") =
        runBlocking { account.signUp(" ann ", email, "secret1") }.getOrThrow()

    @Test
    fun signUpLogInAndTheLibrarySyncs() {
        assertEquals("ann", signUp().username)
        library.recordPlay(song)
        library.setFavorite(song, true)
        val playlist = runBlocking { library.createPlaylist("Road", "trip") }!!
        library.addToPlaylist(playlist.id, song)
        // Playlist changes reach the server asynchronously, so the test waits until the stored
        // playlist mentions the song id.
        idleUntil("playlist song on the stand-in") {
            t.muzo.account("ann@x.io")!!.playlists.single().toString().contains("\"v1\"")
        }
        val stored = t.muzo.account("ann@x.io")!!
        assertEquals(1, stored.history.size)
        assertEquals(1, stored.favorites.size)

        account.signOut()
        idleUntil("local copy cleared") { library.history.value.isEmpty() }
        // Log-in accepts the username here and the email in the wrong-password test.
        val user = runBlocking { account.logIn("ann", "secret1") }.getOrThrow()
        assertEquals("ann@x.io", user.email)
        idleUntil("library from the stand-in") { library.playlists.value.size == 1 }
        assertEquals(listOf("v1"), library.history.value.map { it.id })
        assertEquals(setOf("v1"), library.favoriteIds.value)
        // Album and duration survive the trip to the server and back.
        assertEquals("LP", library.playlists.value.single().songs.single().albumName)
        assertEquals(180L, library.favorites.value.single().durationSec)

        // the session survives a restart through the same store
        val restored = MuzoSession(AndroidMuzoStore(t.app))
        // A new session over a new store reads back what the signed-in session saved.
        assertTrue(restored.isSignedIn.value)
        assertEquals("ann", restored.user.value!!.username)
    }

    @Test
    fun wrongPasswordFailsWithTheServersMessage() {
        signUp()
        account.signOut()
        val error = runBlocking { account.logIn("ann@x.io", "nope") }.exceptionOrNull() as MuzoException
        assertEquals(401, error.status)
        assertEquals("Invalid email or password", error.message)
        assertFalse(account.isSignedIn.value)
    }

    @Test
    fun unauthorizedSignsOutAndClearsTheCache() {
        signUp()
        library.recordPlay(song)
        val cache = File(t.app.filesDir, "muzo/library.json")
        idleUntil("cache written") { cache.exists() }
        // With tokens revoked, refresh returns false, signs out and deletes the cache file.
        t.muzo.revokeTokens("ann@x.io")
        assertFalse(runBlocking { library.refresh() })
        assertFalse(account.isSignedIn.value)
        assertNull(account.user.value)
        assertFalse(cache.exists())
        idleUntil("local copy cleared") { library.history.value.isEmpty() }
    }

    @Test
    fun promoCodesAreRefusedUnlessTheServerKnowsThem() {
        signUp()
        // An unknown code fails with 404 and leaves both premium flags false.
        val refused = runBlocking { account.redeemPromoCode("FREE") }.exceptionOrNull() as MuzoException
        assertEquals(404, refused.status)
        assertFalse(account.user.value!!.isPremium)
        assertFalse(PremiumService.isPremium.value)

        t.muzo.registerPromo("TEST-CODE", premium = 1)
        // The padded code is accepted, so it is trimmed before being sent.
        runBlocking { account.redeemPromoCode(" TEST-CODE ") }.getOrThrow()
        assertTrue(account.user.value!!.isPremium)
        assertTrue(PremiumService.isPremium.value)
        account.signOut()
        // Signing out resets the process-wide premium flag as well.
        assertFalse(PremiumService.isPremium.value)
    }

    @Test
    fun uploadedAvatarIsStoredOnTheImageHost() {
        signUp()
        // Bytes 0 and -1 check that binary content reaches the host unchanged.
        val bytes = byteArrayOf(1, 2, 3, 0, -1)
        val url = runBlocking { account.uploadAvatar(bytes, "me.png", "image/png") }.getOrThrow()!!
        assertTrue(url.startsWith(t.images.url))
        // The image host keys stored images by the URL's path after its base URL.
        assertTrue(bytes.contentEquals(t.images.images[url.removePrefix(t.images.url)]))
        assertEquals(url, account.user.value!!.avatarUrl)
        assertEquals(url, t.muzo.account("ann@x.io")!!.avatar)
    }

    @Test
    fun deletionNeedsTheCodeAndSignsOut() {
        signUp()
        runBlocking { account.requestDeletion("ann@x.io", "secret1") }.getOrThrow()
        val otp = t.muzo.account("ann@x.io")!!.deletionOtp!!
        // A wrong code fails; the right one returns the user, and only confirmation deletes the
        // account and signs out.
        assertTrue(runBlocking { account.verifyDeletion("ann@x.io", "secret1", "000") }.isFailure)
        assertEquals("ann", runBlocking { account.verifyDeletion("ann@x.io", "secret1", otp) }.getOrThrow().username)
        runBlocking { account.confirmDeletion("ann@x.io", otp) }.getOrThrow()
        assertFalse(account.isSignedIn.value)
        assertNull(t.muzo.account("ann@x.io"))
    }
}
