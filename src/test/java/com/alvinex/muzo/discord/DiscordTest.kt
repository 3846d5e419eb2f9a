/*
 * Tests Discord presence: the OAuth callback activity that turns a redirect into a stored token,
 * DiscordRpc's calls that set and clear activity on a stub server, and the pure functions that
 * pick a presence decision from player inputs and then plan around a pause grace period. Updates
 * carry an id taken from requestCounter, and an update whose id is no longer the latest sends
 * nothing, so the order of counter increments matters.
 */
package com.alvinex.muzo.discord

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.media3.common.Player
import com.alvinex.muzo.TestApp
import com.alvinex.muzo.idleUntil
import com.alvinex.muzo.yt.Song
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.DiscordStub
import stubs.StubServer.Companion.str
import unnamed.ActivitySource
import unnamed.ClearPresence
import unnamed.ClearReason
import unnamed.DiscordRpc
import unnamed.HoldPresence
import unnamed.PAUSE_GRACE_MS
import unnamed.PlayState
import unnamed.PresenceInputs
import unnamed.PresenceMode
import unnamed.PresenceSnapshot
import unnamed.ShowPresence
import unnamed.SyncContext
import unnamed.buildPresenceState
import unnamed.decidePresence
import unnamed.planPresence

@RunWith(RobolectricTestRunner::class)
class DiscordTest {
    private val t = TestApp()
    /**
     * Each test starts its own Discord stub, and init points the settings at it before any test
     * runs.
     */
    private val discord = DiscordStub().also { it.start() }
    private val settings = t.container.settings
    private val song = Song(id = "v1", title = "Tune", artist = "Band", durationSec = 200)

    init {
        settings.discordApiUrl.set(discord.url)
    }

    @After
    fun stop() {
        discord.stop()
        t.stop()
    }

    /**
     * Launches the callback activity with a VIEW intent for the given URI and runs it through
     * setup.
     */
    private fun open(uri: String) =
        Robolectric.buildActivity(DiscordOAuthCallbackActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup()

    @Test
    fun signInCallbackStoresTheIssuedToken() {
        // An error redirect stores no token, but the URI is still published on the callback bus.
        open("muzo://discord/callback?error=access_denied")
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(settings.discordToken.value)
        // Only one URI is in the replay cache, the latest.
        assertEquals("access_denied", DiscordCallbackBus.events.replayCache.single().getQueryParameter("error"))

        open("muzo://discord/callback?code=abc")
        // The code is exchanged for a token asynchronously, so the test waits for it.
        idleUntil("token stored") { settings.discordToken.value != null }
        assertEquals(discord.tokens.single(), settings.discordToken.value)
        assertEquals("abc", DiscordCallbackBus.events.replayCache.single().getQueryParameter("code"))
    }

    @Test
    fun presenceShowsAndClearsOnTheStandIn() {
        // Registering the token on the stub lets it accept the calls.
        val token = "dt-test".also { discord.tokens += it }
        val id = DiscordRpc.requestCounter.incrementAndGet()
        // Arguments are the request id, settings, token, song, a position of 30 seconds and the
        // paused flag; the stub records the title as details and the artist as state.
        assertTrue(DiscordRpc.updateActivity(id, settings, token, song, 30_000, paused = false))
        assertEquals("Tune", discord.activity(token)!!.str("details"))
        assertEquals("Band", discord.activity(token)!!.str("state"))

        // Bumping the counter makes id stale, so the update returns false and no request reaches
        // the stub.
        DiscordRpc.requestCounter.incrementAndGet()
        val before = discord.requests.size
        assertFalse(DiscordRpc.updateActivity(id, settings, token, song.copy(title = "Old"), 0, paused = false))
        assertEquals(before, discord.requests.size)

        // A null token clears the activity set above.
        assertTrue(DiscordRpc.clearActivity(null, settings))
        assertNull(discord.activity(token))
        // A token the stub does not know makes the update fail.
        assertFalse(DiscordRpc.updateActivity(DiscordRpc.requestCounter.incrementAndGet(), settings, "unknown", song, 0, false))
        DiscordRpc.disconnect(true)
        // After disconnect(true) a clear returns false.
        assertFalse(DiscordRpc.clearActivity(null, settings))
    }

    /**
     * Defaults describe an enabled, signed-in, playing track in STATE_READY; each case changes one
     * input and runs buildPresenceState, then decidePresence.
     */
    private fun decide(
        enabled: Boolean = true, token: Boolean = true, song: Song? = this.song, playing: Boolean = true,
        showPaused: Boolean = false, mode: PresenceMode = PresenceMode.FollowPreference, stop: Boolean = false,
        ended: Boolean = false, state: Int = Player.STATE_READY,
    ) = PresenceInputs(enabled, token, song, playing, showPaused, mode, stop, ended, state)
        .let { decidePresence(it, buildPresenceState(it)) }

    @Test
    fun presenceRules() {
        // Precedence: disabled and missing token win over stop, and stop wins over the song
        // checks.
        assertEquals(ClearPresence(ClearReason.Disabled), decide(enabled = false, stop = true))
        assertEquals(ClearPresence(ClearReason.NoToken), decide(token = false, stop = true))
        assertEquals(ClearPresence(ClearReason.Stopping), decide(stop = true))
        assertEquals(ClearPresence(ClearReason.NoSong), decide(song = null))
        // An ended track needs both the flag and STATE_ENDED.
        assertEquals(ClearPresence(ClearReason.TrackEnded), decide(ended = true, state = Player.STATE_ENDED))
        assertEquals(ClearPresence(ClearReason.PlayerIdle), decide(state = Player.STATE_IDLE))
        assertEquals(ClearPresence(ClearReason.HiddenForTrack), decide(mode = PresenceMode.HiddenForTrack))
        // A pause clears the presence unless showPaused is set, in which case it shows as Paused.
        assertEquals(ClearPresence(ClearReason.PausedHidden), decide(playing = false))
        assertEquals(ShowPresence(song, PlayState.Playing), decide())
        assertEquals(ShowPresence(song, PlayState.Paused), decide(playing = false, showPaused = true))
    }

    @Test
    fun aPauseHoldsThePlayingTrackUntilTheGraceEnds() {
        val paused = ClearPresence(ClearReason.PausedHidden)
        val shown = PresenceSnapshot(song, PlayState.Playing, 0)
        // A pause right after a Playing presence holds it and opens a source expiring at now +
        // PAUSE_GRACE_MS.
        val hold = planPresence(paused, SyncContext(1_000, null, shown))
        assertSame(HoldPresence, hold.decision)
        assertEquals(1_000 + PAUSE_GRACE_MS, hold.source!!.expiresAt)
        // the same source is kept while it runs, and the clear goes through once it has expired
        assertSame(hold.source, planPresence(paused, SyncContext(2_000, hold.source, shown)).source)
        // At exactly expiresAt the clear goes through, so expiry counts as reached.
        assertEquals(paused, planPresence(paused, SyncContext(1_000 + PAUSE_GRACE_MS, hold.source, shown)).decision)
        // nothing playing was shown: no hold
        assertEquals(paused, planPresence(paused, SyncContext(1_000, null, shown.copy(state = PlayState.Paused))).decision)
        // A clear that is not a pause goes through even while a source is still running.
        assertEquals(ClearPresence(ClearReason.NoSong), planPresence(ClearPresence(ClearReason.NoSong), SyncContext(1_000, ActivitySource(5_000), shown)).decision)
    }
}
