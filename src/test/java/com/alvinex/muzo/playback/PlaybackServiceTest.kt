/*
 * Runs PlaybackService under Robolectric against local stream and Discord servers, driving it
 * through the app's queue controller, its settings and a bound MediaController. The init block
 * points the settings at those servers and registers the test songs with the stream server before
 * any service starts. start() creates the service and keeps a reference, so @After can destroy it
 * before the servers and the app are stopped. Most waits use idleUntil, but the presence checks
 * use waitStill, which only runs looper tasks that are already due.
 */
package com.alvinex.muzo.playback

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import com.alvinex.muzo.TestApp
import com.alvinex.muzo.idleUntil
import com.alvinex.muzo.yt.Song
import java.time.Duration
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.DiscordStub
import stubs.StreamStub
import stubs.StubServer.Companion.str
import unnamed.PAUSE_GRACE_MS

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    private val t = TestApp()
    private val streams = StreamStub().also { it.start() }
    private val discord = DiscordStub().also { it.start() }
    private val settings = t.container.settings
    private val queue = t.container.queueController
    /**
     * Each song lasts one second, so the player reaches the next item on its own.
     */
    private val songs = listOf("a", "b", "c").map { Song(id = it, title = "Song $it", artist = "Band", durationSec = 1) }

    init {
        settings.streamHostUrl.set(streams.url)
        settings.discordApiUrl.set(discord.url)
        // Every test song is held on the stream server; "missing" is never held, which is how the
        // stream-error case is produced later.
        songs.forEach { streams.hold(it.id) }
    }

    private var service: PlaybackService? = null

    @After
    fun stop() {
        service?.onDestroy()
        streams.stop()
        discord.stop()
        t.stop()
    }

    private fun start() = Robolectric.setupService(PlaybackService::class.java).also {
        service = it
        idleUntil { true }
    }

    /**
     * primaryPlayer is null once the service has stopped itself, so this accessor is only usable
     * while the service runs.
     */
    private val PlaybackService.player get() = primaryPlayer!!

    /** A controller connected as apps connect: by binding to the service. */
    private fun connect(service: PlaybackService): MediaController {
        val component = ComponentName(t.app, PlaybackService::class.java)
        // Robolectric has no system binder, so the shadow hands the service's own binder to
        // anything that binds this component.
        shadowOf(t.app).setComponentNameAndServiceForBindService(component, service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
        val future = MediaController.Builder(t.app, SessionToken(t.app, component)).buildAsync()
        idleUntil("controller") { future.isDone }
        return future.get()
    }

    @Test
    fun theQueuePlaysThroughTheResolverAndIsRecorded() {
        // A signed-in account lets the played songs be recorded on the server.
        runBlocking { t.container.muzoAccount.signUp("ann", "ann@x.io", "secret1") }.getOrThrow()
        val service = start()
        queue.setQueue(songs)
        idleUntil("playing") { service.player.isPlaying }
        assertEquals(3, service.player.mediaItemCount)
        // Both the /stream lookup and the audio fetch for song a reached the stream host.
        assertTrue("GET /stream" in streams.requests && "GET /audio/a" in streams.requests)
        // each song is a second long: the player moves on by itself and the queue follows
        idleUntil("next song") { queue.state.value.index >= 1 }
        idleUntil("history on the server") { t.muzo.account("ann@x.io")!!.history.any { it.str("videoId") == "a" } }

        queue.playPause()
        idleUntil("paused") { !service.player.isPlaying }
        val current = queue.state.value.current!!.id
        val controller = connect(service)
        // Custom commands arrive by action string. The favorite command marks the current song and
        // relabels the first button of the session's layout.
        controller.sendCustomCommand(SessionCommand("com.example.muzo.ACTION_FAVORITE", Bundle.EMPTY), Bundle.EMPTY)
        idleUntil("favorite button") { service.sessions.single().customLayout.first().displayName == "Favorited" }
        assertEquals(setOf(current), t.container.muzoLibrary.favoriteIds.value)
        controller.sendCustomCommand(SessionCommand("com.example.muzo.ACTION_LOFI", Bundle.EMPTY), Bundle.EMPTY)
        // Lo-fi both sets the setting and slows the player below normal speed.
        idleUntil("lo-fi applied") { settings.lofiEnabled.value && service.player.playbackParameters.speed < 1f }
        controller.release()

        // a song without a stream stops the player; the next song plays all the same
        streams.hold("d")
        // The first song has no held stream, so the player errors; next() must still move on to
        // "d" and play it.
        queue.setQueue(listOf(Song(id = "missing", title = "Missing", artist = "Band"), Song(id = "d", title = "Song d", artist = "Band")))
        idleUntil("stream error") { service.player.playerError != null }
        queue.next()
        idleUntil("next song plays") { "GET /audio/d" in streams.requests && service.player.isPlaying }
    }

    /** Waits for [done] with the device clock stopped: the players hold still (Robolectric plays audio at once). */
    private fun waitStill(what: String, done: () -> Boolean) {
        // Polls for up to 5 seconds. Each pass idles only the tasks due now, so the playback
        // position does not advance between checks.
        val end = System.currentTimeMillis() + 5000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun presenceFollowsPlayback() {
        val token = "dt-1".also { discord.tokens += it }
        settings.discordToken.set(token)
        settings.discordEnabled.set(true)
        val service = start()
        streams.hold("long", seconds = 30)
        queue.setQueue(listOf(Song(id = "long", title = "Long", artist = "B")))
        // Steps the clock 1 ms at a time until playback starts, so the 30-second song has barely
        // begun when presence is checked.
        while (!service.player.isPlaying) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
            Thread.sleep(2)
        }
        waitStill("shown") { discord.activity(token)?.str("details") == "Long" }
        // as a screen asks: from a coroutine on the main thread, which the sync reads the player on
        fun refresh() = t.container.appScope.async { service.refreshWithTimeout() }
            .also { waitStill("refreshed") { it.isCompleted } }.getCompleted()
        assertTrue(refresh())
        // a presence call that throws (no endpoint set) fails its refresh; later requests are still handled
        settings.discordApiUrl.set("")
        assertFalse(refresh())
        settings.discordApiUrl.set(discord.url)
        assertTrue(refresh())
        // Switching presence off deletes the activity, and switching it back on posts it again for
        // the same song.
        settings.discordEnabled.set(false)
        waitStill("gone when switched off") { discord.activity(token) == null }
        settings.discordEnabled.set(true)
        waitStill("shown again") { discord.activity(token)?.str("details") == "Long" }

        queue.playPause()
        waitStill("paused") { !service.player.isPlaying }
        // 300 ms into the pause the activity is still shown. It clears only after PAUSE_GRACE_MS
        // has passed in both wall time and looper time.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("held through the pause", "Long", discord.activity(token)?.str("details"))
        Thread.sleep(PAUSE_GRACE_MS)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PAUSE_GRACE_MS))
        idleUntil("cleared") { discord.activity(token) == null }
    }

    @Test
    fun hapticsVibrateWithTheMusicOnlyWhenSwitchedOn() {
        // The shadow vibrator totals the milliseconds vibrated, so 0 means no pulse at all.
        val vibrator = shadowOf(t.app.getSystemService(android.os.Vibrator::class.java))
        val service = start()
        queue.setQueue(songs.take(1))
        // One song is played to its end while haptics are off.
        idleUntil("played") { service.player.playbackState == Player.STATE_ENDED }
        assertEquals("no pulse while haptics are off", 0L, vibrator.milliseconds)

        settings.hapticsEnabled.set(true)
        queue.setQueue(songs.drop(1))
        idleUntil("pulses") { vibrator.milliseconds > 0L }
    }

    @Test
    fun taskRemovalStopsAnIdleService() {
        // Counts the app scope's child jobs before and after the service starts, so the test can
        // tell whether the service's collectors are left running.
        val jobs = t.container.appScope.coroutineContext[Job]!!.children
        val before = jobs.count()
        val service = start()
        val running = jobs.count()
        // With nothing playing, removing the task makes the service stop itself and release its
        // player.
        service.onTaskRemoved(null)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(service.primaryPlayer)

        // a controller that binds again gets a new session, whose collectors replace the old ones
        service.onGetSession(MediaSession.ControllerInfo.createTestOnlyControllerInfo(t.app.packageName, 0, 0, 0, 0, false, Bundle.EMPTY))
        idleUntil("no collectors left behind") { jobs.count() <= running }
        service.onDestroy()
        this.service = null
        // After destroy the count drops back to where it was before start, so no child job of the
        // service remains.
        idleUntil("none left after destroy") { jobs.count() <= before }
    }

    @Test
    fun voiceSearchAndAudioAttributeRules() {
        val service = start()
        // Known assistant packages count as voice search; the app's own package and an unrelated
        // music app do not.
        assertTrue(PlaybackService.isVoiceSearchPackage(service, "com.google.android.googlequicksearchbox"))
        assertTrue(PlaybackService.isVoiceSearchPackage(service, "com.samsung.BixbyVoice"))
        assertFalse(PlaybackService.isVoiceSearchPackage(service, service.packageName))
        assertFalse(PlaybackService.isVoiceSearchPackage(service, "com.spotify.music"))

        // mixing with other apps: the player neither takes audio focus nor gives it back
        val audio = shadowOf(t.app.getSystemService(android.media.AudioManager::class.java))
        settings.mixWithOtherApps.set(true)
        queue.setQueue(songs)
        idleUntil("playing") { service.player.isPlaying }
        // With mixing on, no focus request is made, and switching mixing off makes the player
        // request focus.
        assertNull(audio.lastAudioFocusRequest)
        settings.mixWithOtherApps.set(false)
        idleUntil("focus taken") { audio.lastAudioFocusRequest != null }
        // The player's audio attributes declare media usage.
        assertEquals(C.USAGE_MEDIA, service.player.audioAttributes.usage)
    }
}
