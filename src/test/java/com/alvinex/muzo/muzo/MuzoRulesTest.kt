/*
 * Checks the lenient JSON decoding of song and user fields, and how MuzoSession merges user
 * updates with the premium flag it caches in a MuzoStore. MemoryStore keeps the token, the user
 * JSON and the premium flag in plain fields. A second MuzoSession built on the same store
 * therefore shows what the first one persisted.
 */
package com.alvinex.muzo.muzo

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MuzoRulesTest {
    /**
     * Splices the raw JSON into a song object, so callers pass quoted strings or bare numbers
     * exactly as they would appear.
     */
    private fun song(duration: String) = MuzoClient.json.decodeFromString<MuzoSong>("""{"videoId":"v","duration":$duration}""")

    @Test
    fun flexibleFieldsDecode() {
        // Durations in m:ss and h:mm:ss become seconds: 3*60+5 = 185 and 1*3600+2*60+3 = 3723.
        // Padded strings are trimmed, and fractions are cut down, so 42.7 gives 42.
        assertEquals(185L, song("\"3:05\"").duration)
        assertEquals(3723L, song("\"1:02:03\"").duration)
        assertEquals(42L, song("\" 42 \"").duration)
        assertEquals(42L, song("42.7").duration)
        // Plain text, four colon fields and JSON null all give null.
        assertEquals(null, song("\"soon\"").duration)
        assertEquals(null, song("\"1:2:3:4\"").duration)
        assertEquals(null, song("null").duration)
        // A padded string decodes as premium 2, and the number 1 decodes as isPremium true; the
        // string "yes" is not accepted as true.
        val user = MuzoClient.json.decodeFromString<MuzoUser>("""{"premium":" 2 ","is_premium":1,"name":"N"}""")
        assertEquals(2, user.premium)
        assertTrue(user.isPremium)
        assertFalse(MuzoClient.json.decodeFromString<MuzoUser>("""{"is_premium":"yes"}""").isPremium)
        assertEquals("N", user.displayNameOrUsername)
        // A blank display name falls back to the username.
        assertEquals("u", MuzoUser(username = "u", displayName = " ").displayNameOrUsername)
        assertEquals(user, Json.decodeFromString<MuzoUser>(Json.encodeToString(user)))
    }

    private class MemoryStore : MuzoStore {
        var token: String? = null
        var user: String? = null
        var premium = false
        override fun readToken() = token
        override fun writeToken(token: String?) { this.token = token }
        override fun readUser() = user
        override fun writeUser(json: String?) { user = json }
        override fun readPremium() = premium
        override fun writePremium(isPremium: Boolean) { premium = isPremium }
    }

    @Test
    fun cachedPremiumIsClearedOnlyByDefinitiveUpdates() {
        val store = MemoryStore()
        val session = MuzoSession(store)
        session.onAuthenticated(AuthResponse(token = "t", user = MuzoUser(id = 1, username = "a", premium = 1, isPremium = true)))
        // This update is not definitive and has no premium, so the cached premium flag stays set
        // while the username changes.
        session.updateUser(MuzoUser(id = 1, username = "a2", referralCode = "R"))
        assertTrue(session.user.value!!.isPremium)
        assertEquals("a2", session.user.value!!.username)
        // A definitive update clears the cached premium flag. The referralCode from the earlier
        // update is kept, since the new user leaves it out.
        session.updateUser(MuzoUser(id = 1, username = "a3"), isDefinitive = true)
        assertFalse(session.isCachedPremium())
        assertEquals("R", session.user.value!!.referralCode)
        // Profile metadata adds the email and the lifetime flag without touching the username, and
        // a new session on the same store reads the email back.
        session.updateProfileMetadata(MuzoUser(email = "e@x", isLifetime = true))
        assertEquals("a3", session.user.value!!.username)
        assertTrue(session.user.value!!.isLifetime)
        assertEquals("e@x", MuzoSession(store).user.value!!.email)
        // A blank token counts as signed out and erases the stored token.
        session.onAuthenticated(AuthResponse(token = " "))
        assertFalse(session.isSignedIn.value)
        assertEquals(null, store.token)
    }
}
