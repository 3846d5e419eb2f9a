/*
 * Copies a resolved stream into a partial file on the IO dispatcher, then renames it to the final
 * file. Progress goes to the download library and to the service's notification only when the
 * whole percent changes. The shared ProgressTracker remembers that percent between calls. A
 * failing HTTP status, a short body or a failed rename throws IOException.
 */
package com.alvinex.muzo.downloads

import android.app.NotificationManager
import com.alvinex.muzo.CarmenApp
import com.alvinex.muzo.yt.Song
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Last progress shown, in percent; a new value is shown only when the percent changes. */
class ProgressTracker(var lastPercent: Int)

/** The service's lazily made helper; nothing reads it yet. */
class Initializer(val id: Int)

/**
 * Downloads [stream] into [partial], showing the percent in the service's notification as it
 * changes, then moves the file to [output].
 */
suspend fun transferStream(
    service: DownloadService,
    song: Song,
    stream: ResolvedStream,
    output: File,
    partial: File,
    progress: ProgressTracker,
) = withContext(Dispatchers.IO) {
    val container = (service.application as CarmenApp).container
    val library = container.downloadLibrary()
    val notifications = service.getSystemService(NotificationManager::class.java)
    container.okHttpClient.newCall(Request.Builder().url(stream.url).build()).execute().use { response ->
        if (!response.isSuccessful) throw IOException("HTTP ${response.code} for ${song.id}")
        // contentLength is -1 when the length is unknown; the percent then stays 0 and the
        // completeness check is skipped.
        val total = response.body.contentLength()
        var done = 0L
        response.body.byteStream().use { input ->
            partial.outputStream().use { out ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    // Cancellation is checked before every read, so a cancelled job stops between
                    // chunks of at most 64 KiB.
                    ensureActive()
                    val n = input.read(buffer)
                    if (n < 0) break
                    out.write(buffer, 0, n)
                    done += n
                    // Example: 3,200,000 of 6,400,000 bytes gives 50; integer division keeps the
                    // value below 100 until the last byte arrives.
                    val percent = if (total > 0) (done * 100 / total).toInt() else 0
                    if (percent != progress.lastPercent) {
                        progress.lastPercent = percent
                        library.updateStatus(song.id, DownloadStatus.Downloading, downloadedBytes = done, totalBytes = total)
                        notifications.notify(DownloadService.STARTED_ID, service.notification("Downloading ${song.title}", percent))
                    }
                }
            }
        }
        if (total > 0 && done != total) throw IOException("Incomplete download of ${song.id}: $done of $total bytes")
    }
    /**
     * renameTo reports failure by returning false, so it is turned into an exception here; the
     * partial file stays where it was.
     */
    if (!partial.renameTo(output)) throw IOException("Cannot move ${partial.name} to ${output.name}")
}
