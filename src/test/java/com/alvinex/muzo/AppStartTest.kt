/*
 * Runs the application under Robolectric against a stub server and checks what happens at start.
 * The first test puts a maintenance message, a broadcast and a user notice on the server, opens
 * the main activity, follows the notice popup through its action to a view intent and a recorded
 * dismissal, then checks that a second server check repeats neither popup nor notification. The
 * second test checks that notification sync is enqueued once under a unique name, that the worker
 * posts the server's broadcasts, and that it asks for a retry once the server is stopped.
 */
package com.alvinex.muzo

import android.app.NotificationManager
import android.content.Intent
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.alvinex.muzo.muzo.NotificationSyncWorker
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer.Companion.str

/** The app as it starts: `./build.sh -Dtest=AppStartTest` is the README's start command. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val t = TestApp()
    /**
     * A getter, so each use reads the notifications posted so far.
     */
    private val notifications get() = shadowOf(t.app.getSystemService(NotificationManager::class.java)).allNotifications

    @After
    fun stop() = t.stop()

    @Test
    fun openingTheAppRunsTheServerChecks() {
        assertTrue(t.container.appScope === AppScope.scope)
        t.muzo.setMaintenance("db upgrade")
        t.muzo.broadcast("New", "Fresh songs")
        val notice = t.muzo.notice("Hello", "Welcome", actionUrl = "https://example.org/promo")
        // getOrThrow fails the test at once if sign-up fails.
        runBlocking { t.container.muzoAccount.signUp("ann", "ann@x.io", "secret1") }.getOrThrow()

        // setup() drives the activity through create, start and resume, which starts the server
        // checks.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val server = t.container.serverNotifications
        // The checks finish asynchronously, so the test waits on the popup before asserting the
        // rest.
        idleUntil("popup") { server.userPopup.value != null }
        assertTrue(server.maintenanceAlert.value!!.contains("db upgrade"))
        // Only the broadcast becomes a system notification; the notice arrives as the popup.
        assertEquals(listOf("New"), notifications.map { shadowOf(it).contentTitle.toString() })
        println("App open: alert=${server.maintenanceAlert.value}, popup=${server.userPopup.value!!.title}, notifications=${notifications.size}")

        // Acting on the popup starts a view intent for its actionUrl and clears the popup.
        server.onUserNoticeAction(activity, server.userPopup.value!!)
        val started = shadowOf(t.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.org/promo", started.dataString)
        assertNull(server.userPopup.value)
        idleUntil("dismissal recorded") { notice.str("id") in t.muzo.dismissed }

        // a second open shows neither the dismissed popup nor the same notification again
        server.checkServerOnAppOpen()
        // Two GET requests prove the second check reached the server; the sleep gives its results
        // time to apply, since an absence cannot be awaited.
        idleUntil("second check") { t.muzo.requests.count { it == "GET /api/notices" } == 2 }
        Thread.sleep(200)
        assertNull(server.userPopup.value)
        assertEquals(1, notifications.size)
    }

    @Test
    fun notificationSyncIsScheduledOnceAndPostsTheServersNotifications() {
        val work = WorkManager.getInstance(t.app).getWorkInfosForUniqueWork("MuzoNotificationSyncWork").get()
        // single() fails on zero entries as well as on more than one.
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
        // Scheduling again must keep one entry under the unique work name.
        NotificationSyncWorker.schedule(t.app)
        assertEquals(1, WorkManager.getInstance(t.app).getWorkInfosForUniqueWork("MuzoNotificationSyncWork").get().size)

        t.muzo.broadcast("Weekly", "Your mix")
        val worker = TestListenableWorkerBuilder<NotificationSyncWorker>(t.app).build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        assertEquals("Weekly", shadowOf(notifications.single()).contentTitle.toString())

        t.muzo.stop()
        // With the server stopped the worker reports retry rather than failure.
        assertEquals(ListenableWorker.Result.retry(), runBlocking { worker.doWork() })
    }
}
