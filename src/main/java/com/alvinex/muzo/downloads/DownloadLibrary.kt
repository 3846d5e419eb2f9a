/*
 * Keeps one download record per song id in memory and mirrors it to a JSON file. The list is read
 * once at construction. Every read and write holds the instance's monitor, and save swaps in the
 * new list and rewrites the whole file, so memory and file stay in step. enqueue adds a Queued
 * record and starts DownloadService, and transferStream reports progress back through
 * updateStatus.
 */
package com.alvinex.muzo.downloads

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.alvinex.muzo.muzo.MuzoClient
import com.alvinex.muzo.yt.Song
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

@Serializable
enum class DownloadStatus { Queued, Downloading, Completed, Failed }

/** One song's download record. */
@Serializable
data class DownloadEntry(
    val song: Song,
    val status: DownloadStatus = DownloadStatus.Queued,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val localPath: String? = null,
)

/** The downloaded and queued songs, kept in files/downloads.json. */
class DownloadLibrary(private val context: Context) {
    private val file = File(context.filesDir, "downloads.json")
    private val serializer = ListSerializer(DownloadEntry.serializer())
    /**
     * A missing, empty or malformed file gives an empty list instead of failing construction.
     */
    private var entries: List<DownloadEntry> =
        runCatching { MuzoClient.json.decodeFromString(serializer, file.readText()) }.getOrDefault(emptyList())

    @Synchronized
    fun entries(): List<DownloadEntry> = entries

    @Synchronized
    fun queued(): List<Song> = entries.filter { it.status == DownloadStatus.Queued }.map { it.song }

    /** Queues [song] (again, unless it is downloaded or downloading) and starts the download service. */
    fun enqueue(song: Song) {
        synchronized(this) {
            val current = entries.firstOrNull { it.song.id == song.id }?.status
            // An absent, Queued or Failed song is queued afresh; a Completed or Downloading one
            // keeps its record untouched.
            if (current != DownloadStatus.Completed && current != DownloadStatus.Downloading) {
                // Dropping the old record first keeps ids unique; the new record goes last with
                // zero progress and no path.
                save(entries.filterNot { it.song.id == song.id } + DownloadEntry(song))
            }
        }
        // The service is started outside the lock, even when nothing new was queued.
        ContextCompat.startForegroundService(context, Intent(context, DownloadService::class.java))
    }

    /** Sets the status of song [id]; the values not given keep theirs. */
    @Synchronized
    fun updateStatus(
        id: String,
        status: DownloadStatus,
        downloadedBytes: Long? = null,
        localPath: String? = null,
        totalBytes: Long? = null,
    ) {
        save(
            entries.map {
                // Null arguments keep the old value, so this cannot clear a path or byte count. An
                // unknown id changes nothing but still rewrites the file.
                if (it.song.id != id) it else it.copy(
                    status = status,
                    downloadedBytes = downloadedBytes ?: it.downloadedBytes,
                    localPath = localPath ?: it.localPath,
                    totalBytes = totalBytes ?: it.totalBytes,
                )
            },
        )
    }

    private fun save(updated: List<DownloadEntry>) {
        entries = updated
        file.writeText(MuzoClient.json.encodeToString(serializer, updated))
    }
}
