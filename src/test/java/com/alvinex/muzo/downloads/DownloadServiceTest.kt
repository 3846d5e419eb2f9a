/*
 * Drives the download service against a stream stub: enqueueing songs in the download library
 * starts the service, which downloads each in turn under a foreground progress notification,
 * writes the finished file under downloads/ named by song id and the MIME type's extension, marks
 * songs the stub lacks as Failed and then stops itself and removes its notification. Records are
 * checked after a fresh DownloadLibrary is built on the same files.
 */
package com.alvinex.muzo.downloads

import android.app.NotificationManager
import android.content.Intent
import com.alvinex.muzo.TestApp
import com.alvinex.muzo.idleUntil
import com.alvinex.muzo.yt.Song
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StreamStub

@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {
    private val t = TestApp()
    private val streams = StreamStub().also { it.start() }

    @After
    fun stop() {
        streams.stop()
        t.stop()
    }

    @Test
    fun queuedSongsAreDownloadedOrMarkedFailed() {
        t.container.settings.streamHostUrl.set(streams.url)
        // A 300,000-byte pattern repeating every 251 bytes lets the file comparison catch
        // truncated or reordered data; "audio/webm" gives the .webm extension.
        streams.hold("held", bytes = ByteArray(300_000) { (it % 251).toByte() }, mimeType = "audio/webm")
        val library = t.container.downloadLibrary()
        library.enqueue(Song(id = "held", title = "Held", artist = "A"))
        library.enqueue(Song(id = "missing", title = "Missing", artist = "A"))
        // Enqueueing starts DownloadService, which the shadow application records as the next
        // started service.
        val started = shadowOf(t.app).nextStartedService
        assertEquals(DownloadService::class.java.name, started.component!!.className)
        assertEquals(listOf("held", "missing"), library.queued().map { it.id })

        // the stand-in answers nothing while the test holds it: the first song stays in progress
        val notifications = shadowOf(t.app.getSystemService(NotificationManager::class.java))
        val controller = synchronized(streams) {
            // The service is built and given a start command by Robolectric inside the lock, so
            // the first song cannot finish while its in-progress state is checked.
            Robolectric.buildService(DownloadService::class.java, Intent()).create().startCommand(0, 1).also {
                idleUntil("in progress") { notifications.getNotification(DownloadService.STARTED_ID)?.extras?.getCharSequence("android.text")?.toString() == "Downloading Held" }
                // A maximum of 100 means the progress is a percentage.
                assertEquals(100, notifications.getNotification(DownloadService.STARTED_ID).extras.getInt("android.progressMax"))
                assertEquals("in the foreground", DownloadService.STARTED_ID, shadowOf(it.get()).lastForegroundNotificationId)
            }
        }
        // Relies on DownloadStatus order: every status at or below Downloading is unfinished.
        idleUntil("queue drained") { library.entries().none { it.status <= DownloadStatus.Downloading } }
        // Destructuring relies on entries() keeping the order of enqueueing.
        val (held, missing) = library.entries()
        val file = File(t.app.filesDir, "downloads/held.webm")
        assertEquals(DownloadStatus.Completed, held.status)
        assertEquals(file.absolutePath, held.localPath)
        assertEquals(300_000L, held.totalBytes)
        assertArrayEquals(streams.bytesOf("held"), file.readBytes())
        // The .part file must be gone once the download completes.
        assertTrue(!File(file.path + ".part").exists())
        assertEquals(DownloadStatus.Failed, missing.status)
        idleUntil("service stopped") { shadowOf(controller.get()).isStoppedBySelf }
        assertNull("notification gone", notifications.getNotification(DownloadService.STARTED_ID))
        // the records survive a restart
        assertEquals(DownloadStatus.Completed, DownloadLibrary(t.app).entries().first().status)
    }
}
