package com.alvinex.muzo

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ImageHostStub
import stubs.MuzoStub

/** The running app, its stand-ins started on loopback, and the settings pointed at them. */
class TestApp {
    val app = RuntimeEnvironment.getApplication() as CarmenApp
    val container get() = app.container
    val muzo = MuzoStub().also { it.start() }
    val images = ImageHostStub().also { it.start() }

    init {
        container.settings.muzoApiUrl.set(muzo.url)
        container.settings.imageUploadUrl.set("${images.url}/upload")
        // let the library's start (run by CarmenApp, signed out) finish before the test acts
        idleUntil("library started") { java.io.File(app.filesDir, "muzo/library.json.trending").exists() }
        repeat(3) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
    }

    fun stop() {
        muzo.stop()
        images.stop()
    }
}

/**
 * Runs the main looper (Dispatchers.Main) until [done] holds, failing after a few seconds. The
 * device clock moves with real time, so timed work (ExoPlayer's loop among it) goes on.
 */
fun idleUntil(what: String = "condition", done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!done()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
        Thread.sleep(10)
    }
}
