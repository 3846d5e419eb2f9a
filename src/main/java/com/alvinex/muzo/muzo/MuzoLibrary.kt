package com.alvinex.muzo.muzo

import com.alvinex.muzo.yt.Artist
import com.alvinex.muzo.yt.Song
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import unnamed.AppLog

/**
 * The single source of truth for a user's personal library.
 *
 * Loads the whole account in one round trip on sign-in, mirrors it locally into a
 * cache file, and applies every change OPTIMISTICALLY — local state moves the instant
 * the user acts, then the change is queued into a sequential worker to be reported to
 * the backend, which is ground truth. The user never waits on a request.
 */
class MuzoLibrary(
    internal val client: MuzoClient,
    private val session: MuzoSession,
    private val fileSystem: FileSystem,
    /** Where the account snapshot is cached between launches. */
    private val cacheFile: Path,
    private val scope: CoroutineScope,
) {
    private val _data = MutableStateFlow(MuzoSyncedData())

    /** The full synced account. Drives every list the UI renders from the backend. */
    val data: StateFlow<MuzoSyncedData> = _data.asStateFlow()

    /**
     * Unbounded capacity means trySend in mutate never drops a job or suspends for space, so every
     * optimistic change gets its matching remote call.
     */
    private val mutationChannel = Channel<suspend () -> Any?>(Channel.UNLIMITED)

    init {
        // Background worker that runs queued mutations one at a time
        scope.launch(Dispatchers.IO) {
            // Jobs run strictly in send order, one at a time, so an add followed by a remove
            // reaches the backend in that order.
            for (job in mutationChannel) {
                try {
                    job()
                } catch (e: Exception) {
                    // The worker logs and moves on, so one failing job never stops the jobs queued
                    // behind it.
                    AppLog.log(TAG, "Sequential mutation error: ${AppLog.describe(e)}", true)
                }
                // 60ms pause between requests
                delay(60)
            }
        }
    }

    /** Called with the synced favorites after each successful refresh. */
    var onFavoritesReconciled: ((List<Song>) -> Unit)? = null

    /** Called when a favorite is changed on this device through [setFavorite]. */
    var onLocalFavoriteSync: ((Song, Boolean) -> Unit)? = null

    /** Called after a history entry is removed through [removeFromHistory]. */
    var onLocalHistorySync: ((videoId: String, date: String?) -> Unit)? = null

    /** Global popup notice delivered with account reconciliation. */
    var onPopupNotice: ((UserNoticeItem) -> Unit)? = null

    private val _trending = MutableStateFlow<List<Song>>(emptyList())

    /** Public top-played songs (no auth required). */
    val trending: StateFlow<List<Song>> = _trending.asStateFlow()

    /**
     * True only while refresh is running.
     */
    private val _syncing = MutableStateFlow(false)
    val syncing: StateFlow<Boolean> = _syncing.asStateFlow()

    /**
     * Turns true after a cache restore or a successful sync, and false after clearLocalCopy.
     */
    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    /** Play history, most recent first. */
    val history: StateFlow<List<Song>> = _data.mapState { it.history.map { song -> song.toSong() } }

    /** Favorited songs, most recently added first. */
    val favorites: StateFlow<List<Song>> = _data.mapState { it.favorites.map { song -> song.toSong() } }

    /** The user's playlists. */
    val playlists: StateFlow<List<MuzoPlaylist>> = _data.mapState { it.playlists }

    /** Followed artists on the backend. */
    val followedArtists: StateFlow<List<Artist>> =
        _data.mapState { it.followedArtists.map { a -> a.toArtist() } }

    /** Cheap membership set backing every "is this favorited?" heart across the app. */
    val favoriteIds: StateFlow<Set<String>> =
        _data.mapState { it.favorites.map { song -> song.videoId }.toSet() }

    /**
     * Every identifier the signed-in user follows: the artist's browse id, its
     * channel and browse link forms, and the artist name.
     */
    val followedIds: StateFlow<Set<String>> =
        _data.mapState { data ->
            buildSet {
                // Each artist contributes up to four keys, so a lookup by browse id, either link
                // form, or name matches.
                data.followedArtists.forEach { a ->
                    if (a.browseId.isNotBlank()) {
                        add(a.browseId)
                        add("https://music.youtube.com/channel/${a.browseId}")
                        add("https://music.youtube.com/browse/${a.browseId}")
                    }
                    if (a.name.isNotBlank()) add(a.name)
                }
            }
        }

    /**
     * The trending cache sits beside the account cache. For example, "lib.json" gives
     * "lib.json.trending".
     */
    private val trendingFile: Path = "$cacheFile.trending".toPath()

    /**
     * Restores the cached account and trending list, then refreshes trending and,
     * when signed in, the account.
     */
    fun start() {
        scope.launch {
            // The cache is restored before any network call, so the UI has data offline. loaded
            // only turns true here if the cache decoded.
            readCache()?.let {
                _data.value = it.sanitized()
                _loaded.value = true
                AppLog.log(TAG, "library restored from cache (${it.history.size} plays)", false)
            }
            readTrendingCache()?.let { _trending.value = it }
            // Runs in the same coroutine before the account refresh, so the account sync waits for
            // trending to finish or fail.
            refreshTrending() // public, no auth — runs for everyone, not just signed-in users
            if (session.isSignedIn.value) refresh()
        }
    }

    /** Pulls the whole account from the backend. */
    suspend fun refresh(): Boolean {
        // Returns without touching syncing, so a signed-out call never flashes the indicator.
        if (!session.isSignedIn.value) return false
        _syncing.value = true
        try {
            val fresh = client.syncedData().sanitized()
            // State is set before callbacks and the cache write, so listeners see the fresh data.
            // The cache write logs its own failures and never throws here.
            _data.value = fresh
            _loaded.value = true
            fresh.popup_notice?.let { onPopupNotice?.invoke(it) }
            session.updateProfileMetadata(fresh.user)
            writeCache(fresh)

            onFavoritesReconciled?.invoke(fresh.favorites.map { it.toSong() })

            AppLog.log(
                TAG,
                "synced — ${fresh.stats.history} plays, ${fresh.stats.favorites} favorites, " +
                    "${fresh.stats.playlists} playlists, ${fresh.stats.followedArtists} artists",
                false,
            )
            return true
        } catch (e: Exception) {
            handle("sync", e)
            return false
        } finally {
            // Resets even when the sync fails.
            _syncing.value = false
        }
    }

    /**
     * Public, unauthenticated top-played list. Safe to call while signed out.
     */
    suspend fun refreshTrending(limit: Int = 20) {
        // The response carries the songs in its `trending` list.
        runCatching { client.trending(limit) }
            .onSuccess { resp ->
                val hot = resp.trending.map { it.toSong() }
                // A successful empty response replaces the shown list with an empty one.
                _trending.value = hot
                writeTrendingCache(hot)
            }
            .onFailure { e ->
                // Offline or unreachable — the previously loaded list stays in place.
                AppLog.log(TAG, "trending unavailable: ${AppLog.describe(e)}", false)
            }
    }

    /** Uploads favorites and then reconciles with the backend. */
    suspend fun importFavorites(songs: List<Song>): BulkResult {
        // If the upload throws, no refresh runs and the exception reaches the caller. The refresh
        // result is ignored.
        val result = client.importFavorites(songs.map { it.toPayload() })
        refresh()
        return result
    }

    /** Uploads history and then reconciles with the backend. */
    suspend fun importHistory(songs: List<Song>): BulkResult {
        val result = client.importHistory(songs.map { it.toPayload() })
        refresh()
        return result
    }

    /**
     * Uploads a local library wholesale (account creation / sign-in merge) and then
     * reconciles, so the backend and this device agree on a single set. Returns a
     * human-readable summary the UI can toast.
     */
    suspend fun importLocal(
        history: List<Song>,
        favorites: List<Song>,
        playlists: List<PlaylistImport>,
        followed: List<Artist>,
    ): String {
        val parts = mutableListOf<String>()

        // Zero counts are left out of the summary. For example, 3 plays and 0 favorites gives
        // "Uploaded 3 plays".
        suspend fun step(label: String, action: suspend () -> Int) {
            try {
                val n = action()
                if (n > 0) parts += "$n $label"
            } catch (e: Throwable) {
                // Best-effort: one failed import must not abort the others.
                AppLog.log(TAG, "import $label failed: ${AppLog.describe(e)}", true)
            }
        }
        // Empty lists send no request at all.
        if (history.isNotEmpty()) {
            step("plays") { client.importHistory(history.map { it.toPayload() }).added }
        }
        if (favorites.isNotEmpty()) {
            step("favorites") { client.importFavorites(favorites.map { it.toPayload() }).added }
        }
        if (playlists.isNotEmpty()) {
            step("playlists") { client.importPlaylists(playlists).created }
        }
        if (followed.isNotEmpty()) {
            step("artists") { client.importFollowedArtists(followed.map { it.toPayload() }).added }
        }
        // Refreshes even when every step failed, so local state matches the backend.
        refresh()
        return if (parts.isEmpty()) "Nothing to upload" else "Uploaded ${parts.joinToString(", ")}"
    }

    // ── Mutations ─────────────────────────────────────────────────────────
    // Each applies locally first (so the UI never waits), then reports to the backend
    // through the serial queue. A rejected write is reported and followed by a
    // refresh, which reconciles to the backend's truth.

    /** Records a play. */
    fun recordPlay(song: Song) = mutate(
        optimistic = { it.withPlayRecorded(song) },
        remote = { client.addHistory(song.toPayload()) },
        label = "history +${song.title}",
    )

    /**
     * Removes a history entry. The backend is only asked when the entry is in the
     * synced copy or a session token is present; the local callback always fires.
     */
    fun removeFromHistory(videoId: String, date: String? = null) {
        // A remote removal is queued when the entry is in the synced history or a token exists,
        // even if the synced history lacks it.
        if (_data.value.history.any { it.videoId == videoId } || session.token.value != null) {
            mutate(
                optimistic = { it.withoutHistoryItem(videoId) },
                remote = { client.removeHistory(videoId) },
                label = "history -$videoId",
            )
        }
        // Fires whether or not a mutation was queued, so the local history stays in step either
        // way.
        onLocalHistorySync?.invoke(videoId, date)
    }

    /** Clears the whole play history. */
    fun clearHistory() = mutate(
        optimistic = { it.withoutHistory() },
        remote = { client.clearHistory() },
        label = "history cleared",
    )

    /** Favorites or un-favorites a song. Drives every heart in the app. */
    fun setFavorite(song: Song, favorite: Boolean) {
        // Acts only when the requested state differs from the current heart, so repeated calls
        // neither queue requests nor fire onLocalFavoriteSync again.
        if (favoriteIds.value.contains(song.id) != favorite) {
            mutate(
                optimistic = { it.withFavoriteSet(favorite, song) },
                remote = {
                    if (favorite) client.addFavorite(song.toPayload()) else client.removeFavorite(song.id)
                },
                label = "favorite ${if (favorite) "+" else "-"}${song.title}",
            )
            onLocalFavoriteSync?.invoke(song, favorite)
        }
    }

    fun toggleFavorite(song: Song) = setFavorite(song, !favoriteIds.value.contains(song.id))

    /** Removes one favorite by video id. */
    fun removeFavorite(videoId: String) {
        // The lookup only feeds the label, which falls back to the video id.
        val song = _data.value.favorites.find { it.videoId == videoId }
        mutate(
            optimistic = { it.withoutFavorite(videoId) },
            remote = { client.removeFavorite(videoId) },
            label = "favorite -${song?.title ?: videoId}",
        )
    }

    /** Clears all favorites. */
    fun clearFavorites() = mutate(
        optimistic = { it.withoutFavorites() },
        remote = { client.clearFavorites() },
        label = "favorites cleared",
    )

    /** Follows or un-follows an artist. */
    fun setFollowed(artist: Artist, followed: Boolean) = mutate(
        optimistic = { it.withFollowedSet(artist, followed) },
        remote = {
            val payload = artist.toPayload()
            if (followed) client.followArtist(payload) else client.unfollowArtist(payload.browseId)
        },
        label = "follow ${if (followed) "+" else "-"}${artist.title}",
    )

    /**
     * Matches on the payload's browse id, which followedIds holds in plain form.
     */
    fun toggleFollowed(artist: Artist) = setFollowed(artist, !followedIds.value.contains(artist.toPayload().browseId))

    // ── Playlists ─────────────────────────────────────────────────────────
    // The backend is ground truth, but the synced view updates optimistically so the
    // Library reacts the instant the user acts, then reconciles to the server's record.

    /** Creates a playlist; returns the server's copy (carrying the real id). */
    suspend fun createPlaylist(name: String, description: String? = null, coverUrl: String? = null): MuzoPlaylist? {
        return try {
            AppLog.log(TAG, "Creating playlist: name='$name', coverUrl=$coverUrl", false)
            val created = client.createPlaylist(name, description, coverUrl).playlist
            // Prepended with the server's id without passing through mutate, so it works
            // regardless of the queue. Any failure returns null.
            _data.value = _data.value.copy(playlists = listOf(created) + _data.value.playlists)
            persist()
            AppLog.log(TAG, "Playlist created successfully: id=${created.id}, name='${created.name}'", false)
            created
        } catch (e: Exception) {
            AppLog.log(TAG, "create playlist failed: ${e.message ?: e.javaClass.simpleName}", true)
            handle("create playlist", e)
            null
        }
    }

    suspend fun createPlaylistWithCover(
        name: String,
        description: String? = null,
        bytes: ByteArray,
        fileName: String = "cover.jpg",
        mimeType: String = "image/jpeg",
    ): MuzoPlaylist? {
        return try {
            AppLog.log(TAG, "Creating playlist with cover: name='$name', bytes=${bytes.size}", false)
            val created = client.createPlaylistWithCover(name, description, bytes, fileName, mimeType).playlist
            _data.value = _data.value.copy(playlists = listOf(created) + _data.value.playlists)
            persist()
            AppLog.log(
                TAG,
                "Playlist with cover created successfully: id=${created.id}, name='${created.name}'",
                false,
            )
            created
        } catch (e: Exception) {
            AppLog.log(TAG, "create playlist with cover failed: ${e.message ?: e.javaClass.simpleName}", true)
            handle("create playlist with cover", e)
            null
        }
    }

    /** Edits name and/or cover and records the server's copy on the synced view. */
    suspend fun updatePlaylist(playlistId: Long, name: String? = null, coverUrl: String? = null): Result<MuzoPlaylist> =
        runCatching {
            // The server copy is applied only after the call succeeds. Any failure is returned in
            // the Result and local state is unchanged.
            val updated = client.updatePlaylist(playlistId.toString(), name, coverUrl).playlist
            _data.value = _data.value.withEditedPlaylist(playlistId, updated, name, coverUrl)
            persist()
            updated
        }

    /** Renames a playlist with the same optimistic-then-reconcile treatment. */
    fun renamePlaylist(playlist: MuzoPlaylist, name: String) = mutate(
        optimistic = { it.withRenamedPlaylist(playlist, name) },
        remote = { client.updatePlaylist(playlist.id.toString(), name) },
        label = "playlist renamed to $name",
    )

    /** Deletes a playlist and its tracks. */
    fun deletePlaylist(playlistId: Long) = mutate(
        optimistic = { it.withoutPlaylist(playlistId) },
        remote = { client.deletePlaylist(playlistId) },
        label = "playlist $playlistId deleted",
    )

    /**
     * Uploads a cover image (multipart) and records the returned playlist on the local
     * synced copy. Not routed through [mutate] — the response is the result.
     */
    suspend fun uploadPlaylistCover(
        playlistId: Long,
        bytes: ByteArray,
        fileName: String = "cover.jpg",
        mimeType: String = "image/jpeg",
        name: String? = null,
    ): Result<MuzoPlaylist> = runCatching {
        val updated = client.uploadPlaylistCover(playlistId.toString(), bytes, fileName, mimeType, name).playlist
        // No cover url is passed, so the cover comes from the server's copy, else the current one.
        _data.value = _data.value.withEditedPlaylist(playlistId, updated, name, null)
        persist()
        updated
    }

    // ── Playlist tracks ───────────────────────────────────────────────────

    /** Adds a song to a playlist. */
    fun addToPlaylist(playlistId: Long, song: Song) {
        // Songs already in the playlist are skipped.
        val playlist = _data.value.playlists.find { it.id == playlistId }
        // Skips before queuing, so a duplicate never reaches the backend. withSongAddedToPlaylist
        // repeats the same check.
        if (playlist?.songs?.any { it.videoId == song.id } == true) {
            AppLog.log(TAG, "Song ${song.id} already exists in playlist $playlistId, skipping addition", false)
            return
        }

        mutate(
            optimistic = { it.withSongAddedToPlaylist(playlistId, song) },
            remote = { client.addToPlaylist(playlistId, song.toPayload()) },
            label = "playlist $playlistId +${song.title}",
        )
    }

    /** Removes a song from a playlist. */
    fun removeFromPlaylist(playlistId: Long, videoId: String) = mutate(
        optimistic = { it.withSongRemovedFromPlaylist(playlistId, videoId) },
        remote = { client.removeFromPlaylist(playlistId, videoId) },
        label = "playlist $playlistId -$videoId",
    )

    /** Drops the in-memory account and the cached snapshot. */
    fun clearLocalCopy() {
        _data.value = MuzoSyncedData()
        _loaded.value = false
        // A missing or undeletable file is ignored.
        runCatching { fileSystem.delete(cacheFile) }
    }

    // ── Forwarders ────────────────────────────────────────────────────────

    fun onPlay(song: Song) = recordPlay(song)

    fun onFavorite(song: Song, favorite: Boolean) = setFavorite(song, favorite)

    fun onFavoriteCleared() = clearFavorites()

    fun onHistoryRemoved(videoId: String) = removeFromHistory(videoId, null)

    fun onHistoryRemoved(videoId: String, date: String?) =
        removeFromHistory(videoId, date)

    fun onHistoryCleared() = clearHistory()

    fun onFollow(artist: Artist, followed: Boolean) = setFollowed(artist, followed)

    /** No-op: playlist membership is created server-side by [addToPlaylist]. */
    @Suppress("UNUSED_PARAMETER")
    fun onAddToPlaylist(playlistId: Long, songs: List<Song>) = Unit

    /**
     * The first value is computed synchronously, so a reader sees the current data before the
     * collector starts. After that, the derived flow follows each new _data value for the lifetime
     * of scope.
     */
    private fun <T> MutableStateFlow<MuzoSyncedData>.mapState(transform: (MuzoSyncedData) -> T): StateFlow<T> {
        val out = MutableStateFlow(transform(value))
        scope.launch { collect { out.value = transform(it) } }
        return out.asStateFlow()
    }

    private fun mutate(
        optimistic: (MuzoSyncedData) -> MuzoSyncedData,
        remote: suspend () -> Any?,
        label: String,
    ) {
        // Signed out, nothing changes, locally or remotely. Callers such as setFavorite still fire
        // their local callbacks.
        if (!session.isSignedIn.value) return
        // 1. Optimistic local update
        _data.value = optimistic(_data.value)
        // 2. Queue sequence worker
        mutationChannel.trySend {
            // The cache is written when the job runs, not when it is queued, so it holds the
            // latest local state, including optimistic changes queued after this one.
            persist()
            try {
                remote()
            } catch (e: Exception) {
                handle(label, e)
                // This refresh runs inside the worker, so later queued jobs wait until it
                // finishes. If handle has just signed out, refresh returns false at once.
                refresh() // resync on error to revert to server's ground truth
            }
        }
    }

    private suspend fun persist() {
        writeCache(_data.value)
    }

    private suspend fun readCache(): MuzoSyncedData? = withContext(Dispatchers.IO) {
        runCatching {
            // A missing file and an undecodable file both yield null, so a corrupt cache is
            // treated as no cache.
            if (!fileSystem.exists(cacheFile)) return@runCatching null
            val raw = fileSystem.read(cacheFile) { readUtf8() }
            MuzoClient.json.decodeFromString(MuzoSyncedData.serializer(), raw)
        }.getOrNull()
    }

    private suspend fun readTrendingCache(): List<Song>? = withContext(Dispatchers.IO) {
        runCatching {
            if (!fileSystem.exists(trendingFile)) return@runCatching null
            val raw = fileSystem.read(trendingFile) { readUtf8() }
            MuzoClient.json.decodeFromString(
                ListSerializer(Song.serializer()),
                raw,
            )
        }.getOrNull()
    }

    private suspend fun writeCache(snapshot: MuzoSyncedData) {
        withContext(Dispatchers.IO) {
            runCatching {
                // Creates parent directories so the first write on a fresh install succeeds.
                cacheFile.parent?.let { fileSystem.createDirectories(it) }
                fileSystem.write(cacheFile) {
                    writeUtf8(MuzoClient.json.encodeToString(MuzoSyncedData.serializer(), snapshot))
                }
            }.onFailure { AppLog.log(TAG, "cache write failed: ${AppLog.describe(it)}", false) }
        }
    }

    private suspend fun writeTrendingCache(songs: List<Song>) {
        withContext(Dispatchers.IO) {
            runCatching {
                trendingFile.parent?.let { fileSystem.createDirectories(it) }
                fileSystem.write(trendingFile) {
                    writeUtf8(
                        MuzoClient.json.encodeToString(
                            ListSerializer(Song.serializer()),
                            songs,
                        )
                    )
                }
            }.onFailure { AppLog.log(TAG, "trending cache write failed: ${AppLog.describe(it)}", false) }
        }
    }

    private fun handle(action: String, e: Throwable) {
        // Cancellation is neither logged nor treated as an auth failure.
        if (e is CancellationException) return
        val muzo = e as? MuzoException
        // Only an unauthorized MuzoException signs out and wipes the local copy and cache file.
        // Every other error is only logged.
        if (muzo?.isUnauthorized() == true) {
            // The JWT is gone; carrying on would re-attempt with nothing.
            AppLog.log(TAG, "$action rejected — session expired, signing out", true)
            session.signOut()
            clearLocalCopy()
        } else {
            AppLog.log(TAG, "$action failed: ${AppLog.describe(e)}", true)
        }
    }

    /**
     * A blank artist and a zero or negative duration are stored as null.
     */
    private fun Song.toMuzoSong(): MuzoSong = MuzoSong(
        id,
        title,
        artist.takeIf { it.isNotBlank() },
        thumbnail,
        durationSec.takeIf { it > 0L },
        album,
        addedAt = addedAt,
    )

    /**
     * Moves the song to the front and drops its earlier entries, so history holds each video once.
     * A song without addedAt gets the current instant as an ISO-8601 string.
     */
    private fun MuzoSyncedData.withPlayRecorded(song: Song): MuzoSyncedData {
        val now = Instant.now().toString()
        val entry = song.toMuzoSong().copy(addedAt = song.addedAt ?: now)
        return copy(history = listOf(entry) + history.filter { it.videoId != song.id })
    }

    private fun MuzoSyncedData.withoutHistoryItem(videoId: String): MuzoSyncedData =
        copy(history = history.filterNot { it.videoId == videoId })

    private fun MuzoSyncedData.withoutHistory(): MuzoSyncedData = copy(history = emptyList())

    /**
     * Re-favoriting moves the song to the front. Unfavoriting removes every entry with that id.
     */
    private fun MuzoSyncedData.withFavoriteSet(favorite: Boolean, song: Song): MuzoSyncedData {
        val stripped = favorites.filterNot { it.videoId == song.id }
        return copy(favorites = if (favorite) listOf(song.toMuzoSong()) + stripped else stripped)
    }

    private fun MuzoSyncedData.withoutFavorite(videoId: String): MuzoSyncedData =
        copy(favorites = favorites.filterNot { it.videoId == videoId })

    private fun MuzoSyncedData.withoutFavorites(): MuzoSyncedData = copy(favorites = emptyList())

    private fun MuzoSyncedData.withFollowedSet(artist: Artist, follow: Boolean): MuzoSyncedData {
        val p = artist.toPayload()
        // Artists are matched only by browse id, so following twice keeps one entry at the front.
        val stripped = followedArtists.filterNot { it.browseId == p.browseId }
        return copy(
            followedArtists = if (follow) {
                listOf(MuzoArtist(p.browseId, p.name, p.thumbnail)) + stripped
            } else {
                stripped
            },
        )
    }

    private fun MuzoSyncedData.withRenamedPlaylist(playlist: MuzoPlaylist, name: String): MuzoSyncedData =
        copy(playlists = playlists.map { if (it.id == playlist.id) it.copy(name = name) else it })

    private fun MuzoSyncedData.withoutPlaylist(id: Long): MuzoSyncedData =
        copy(playlists = playlists.filterNot { it.id == id })

    private fun MuzoSyncedData.withSongAddedToPlaylist(playlistId: Long, song: Song): MuzoSyncedData =
        copy(
            playlists = playlists.map { p ->
                if (p.id != playlistId || p.songs.orEmpty().any { it.videoId == song.id }) return@map p
                // Adds one to the stored count rather than recounting, so it stays right when
                // songs is not loaded.
                p.copy(songCount = p.songCount + 1, songs = listOf(song.toMuzoSong()) + p.songs.orEmpty())
            },
        )

    private fun MuzoSyncedData.withSongRemovedFromPlaylist(playlistId: Long, videoId: String): MuzoSyncedData =
        copy(
            playlists = playlists.map { p ->
                if (p.id != playlistId) return@map p
                val songs = p.songs.orEmpty().filterNot { it.videoId == videoId }
                // The count is recomputed from the songs held locally.
                p.copy(songCount = songs.size, songs = songs)
            },
        )

    /**
     * Applies the server's copy of an edited playlist. A blank server name falls back
     * to the requested name, then the current one; a missing server cover falls back
     * to the requested cover url, then the current one.
     */
    private fun MuzoSyncedData.withEditedPlaylist(
        playlistId: Long,
        updated: MuzoPlaylist,
        name: String?,
        coverUrl: String?,
    ): MuzoSyncedData =
        copy(
            playlists = playlists.map { p ->
                if (p.id != playlistId) return@map p
                // For example, a server name "" with requested name "Road" gives "Road". With no
                // requested name, the current name is kept.
                p.copy(
                    name = updated.name.ifBlank { name ?: p.name },
                    cover = updated.cover ?: coverUrl ?: p.cover,
                )
            },
        )

    private companion object {
        const val TAG = "muzo"
    }
}

/**
 * Returns a copy with duplicate songs removed — within each playlist (keeping first
 * occurrence, by video id) and across the whole history list — with each playlist's
 * `songCount` recomputed from its deduped list.
 */
private fun MuzoSyncedData.sanitized(): MuzoSyncedData =
    copy(
        playlists =
            playlists.map { playlist ->
                val distinct = playlist.songs.distinctBy { it.videoId }
                // songCount follows the deduped list, e.g. songs a, b, a give a count of 2, not 3.
                playlist.copy(songCount = distinct.size, songs = distinct)
            },
        history = history.distinctBy { it.videoId },
    )
