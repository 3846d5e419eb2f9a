/*
 * Wraps each MUZO endpoint as a suspend function that sends JSON through one Ktor client on the
 * OkHttp engine and decodes the reply into the declared return type. Every endpoint goes through
 * the private call helper, which joins the base URL with the path, adds the session's token and
 * turns a failing status into an exception. Operations that carry an image first upload the bytes
 * with uploadImageRequest and pass the returned URL to the plain endpoint, so a failed upload
 * stops the second request. The companion's Json is shared with the upload code and the download
 * library.
 */
package com.alvinex.muzo.muzo

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import unnamed.AppSettings

/**
 * HTTP client of the MUZO API at [AppSettings.muzoApiUrl]. Sends the session's token as a Bearer
 * token; a non-2xx answer is thrown as [MuzoException] with the server's message.
 */
class MuzoClient(
    private val settings: AppSettings,
    private val session: MuzoSession,
) {
    private val http = HttpClient(OkHttp) {
        install(ContentNegotiation) { json(json) }
    }

    // ── Account ───────────────────────────────────────────────────────────

    suspend fun signUp(username: String, email: String, password: String, referralCode: String?): AuthResponse =
        call(HttpMethod.Post, "/api/auth/signup") {
            setBody(
                buildJsonObject {
                    put("username", username)
                    put("email", email)
                    put("password", password)
                    // put with a null referral code writes a JSON null for the key instead of
                    // leaving it out.
                    put("referral_code", referralCode)
                },
            )
        }

    suspend fun logIn(identifier: String, password: String): AuthResponse =
        call(HttpMethod.Post, "/api/auth/login") { setBody(CredentialsRequest(identifier, password)) }

    suspend fun google(idToken: String, referralCode: String?): AuthResponse =
        call(HttpMethod.Post, "/api/auth/google") {
            setBody(
                buildJsonObject {
                    put("id_token", idToken)
                    put("referral_code", referralCode)
                },
            )
        }

    suspend fun forgotPassword(email: String): MessageResponse =
        call(HttpMethod.Post, "/api/auth/forgot-password") { setBody(EmailRequest(email)) }

    /**
     * Reads the account behind the current token; with no token, the request goes out
     * unauthenticated and the server's answer decides.
     */
    suspend fun me(): AuthResponse = call(HttpMethod.Get, "/api/auth/me")

    suspend fun profile(): MuzoUser = call(HttpMethod.Get, "/api/user/profile")

    suspend fun updateProfile(
        username: String?,
        email: String?,
        currentPassword: String?,
        newPassword: String?,
        avatar: String?,
    ): ProfileUpdateResponse =
        call(HttpMethod.Put, "/api/user/profile") {
            setBody(
                buildJsonObject {
                    // Only non-null arguments become keys, so the server sees an omitted field as
                    // absent. No key is sent as JSON null.
                    username?.let { put("username", it) }
                    email?.let { put("email", it) }
                    currentPassword?.let { put("current_password", it) }
                    newPassword?.let { put("new_password", it) }
                    avatar?.let { put("avatar", it) }
                },
            )
        }

    suspend fun changePassword(current: String, newPassword: String): MessageResponse =
        call(HttpMethod.Post, "/api/user/change-password") {
            setBody(
                buildJsonObject {
                    put("current_password", current)
                    put("new_password", newPassword)
                },
            )
        }

    suspend fun setAvatarUrl(url: String): AvatarResponse =
        call(HttpMethod.Put, "/api/user/avatar") { setBody(AvatarUrlRequest(url)) }

    /** Uploads the image to the image host, then sets its URL as the avatar. */
    suspend fun uploadAvatar(bytes: ByteArray, fileName: String, mimeType: String): AvatarResponse =
        setAvatarUrl(upload(bytes, fileName, mimeType))

    suspend fun getReferralDetails(): ReferralDetailsResponse = call(HttpMethod.Get, "/api/referral")

    suspend fun claimReferralReward(): ReferralClaimResponse = call(HttpMethod.Post, "/api/referral/claim")

    suspend fun redeemPromoCode(code: String): PromoRedeemResponse =
        call(HttpMethod.Post, "/api/promo/redeem") { setBody(PromoRedeemRequest(code)) }

    /**
     * The deletion endpoints each send the email; request and verify also send the password, and
     * verify and confirm send the one-time code.
     */
    suspend fun requestDeletion(email: String, password: String): MessageResponse =
        call(HttpMethod.Post, "/api/account/delete/request") { setBody(CredentialsRequest(email, password)) }

    suspend fun verifyDeletion(email: String, password: String, otp: String): DeletionVerifyResponse =
        call(HttpMethod.Post, "/api/account/delete/verify") { setBody(DeleteVerifyRequest(email, password, otp)) }

    suspend fun confirmDeletion(email: String, otp: String): MessageResponse =
        call(HttpMethod.Post, "/api/account/delete/confirm") { setBody(DeleteConfirmRequest(email, otp)) }

    // ── Library ───────────────────────────────────────────────────────────

    suspend fun syncedData(): MuzoSyncedData = call(HttpMethod.Get, "/api/sync")

    /**
     * limit travels as a query parameter, for example "/api/trending?limit=20".
     */
    suspend fun trending(limit: Int): TrendingResponse =
        call(HttpMethod.Get, "/api/trending") { parameter("limit", limit) }

    suspend fun importHistory(songs: List<SongPayload>): BulkResult =
        call(HttpMethod.Post, "/api/history/import") { setBody(SongsBody(songs)) }

    suspend fun importFavorites(songs: List<SongPayload>): BulkResult =
        call(HttpMethod.Post, "/api/favorites/import") { setBody(SongsBody(songs)) }

    /**
     * The list itself is the body, a top-level JSON array, while the other imports wrap their
     * items in SongsBody or ArtistsBody.
     */
    suspend fun importPlaylists(playlists: List<PlaylistImport>): BulkPlaylistResult =
        call(HttpMethod.Post, "/api/playlists/import") { setBody(playlists) }

    suspend fun importFollowedArtists(artists: List<ArtistPayload>): BulkResult =
        call(HttpMethod.Post, "/api/artists/import") { setBody(ArtistsBody(artists)) }

    suspend fun addHistory(song: SongPayload): SongResponse =
        call(HttpMethod.Post, "/api/history") { setBody(song) }

    suspend fun removeHistory(videoId: String): MessageResponse = call(HttpMethod.Delete, "/api/history/$videoId")

    suspend fun clearHistory(): MessageResponse = call(HttpMethod.Delete, "/api/history")

    suspend fun addFavorite(song: SongPayload): SongResponse =
        call(HttpMethod.Post, "/api/favorites") { setBody(song) }

    suspend fun removeFavorite(videoId: String): MessageResponse = call(HttpMethod.Delete, "/api/favorites/$videoId")

    suspend fun clearFavorites(): MessageResponse = call(HttpMethod.Delete, "/api/favorites")

    suspend fun followArtist(artist: ArtistPayload): ArtistResponse =
        call(HttpMethod.Post, "/api/artists") { setBody(artist) }

    suspend fun unfollowArtist(browseId: String): MessageResponse = call(HttpMethod.Delete, "/api/artists/$browseId")

    suspend fun createPlaylist(name: String, description: String?, coverUrl: String?): PlaylistResponse =
        call(HttpMethod.Post, "/api/playlists") { setBody(CreatePlaylistRequest(name, description, coverUrl)) }

    /** Uploads the cover to the image host, then creates the playlist with its URL. */
    suspend fun createPlaylistWithCover(
        name: String,
        description: String?,
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
    ): PlaylistResponse = createPlaylist(name, description, upload(bytes, fileName, mimeType))

    suspend fun updatePlaylist(playlistId: String, name: String? = null, coverUrl: String? = null): PlaylistResponse =
        call(HttpMethod.Put, "/api/playlists/$playlistId") { setBody(UpdatePlaylistRequest(name, coverUrl)) }

    /** Uploads the cover to the image host, then sets its URL (and the name, if given) on the playlist. */
    suspend fun uploadPlaylistCover(
        playlistId: String,
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
        name: String?,
    ): PlaylistResponse = updatePlaylist(playlistId, name, upload(bytes, fileName, mimeType))

    /**
     * Deletion and song edits take a Long playlist id, while updatePlaylist takes a String; each
     * is only written into the path.
     */
    suspend fun deletePlaylist(playlistId: Long): MessageResponse = call(HttpMethod.Delete, "/api/playlists/$playlistId")

    suspend fun addToPlaylist(playlistId: Long, song: SongPayload): MessageResponse =
        call(HttpMethod.Post, "/api/playlists/$playlistId/songs") { setBody(song) }

    suspend fun removeFromPlaylist(playlistId: Long, videoId: String): MessageResponse =
        call(HttpMethod.Delete, "/api/playlists/$playlistId/songs/$videoId")

    // ── Server status and notices ─────────────────────────────────────────

    suspend fun systemStatus(): SystemStatusResponse = call(HttpMethod.Get, "/api/status")

    suspend fun notifications(): NotificationsResponse = call(HttpMethod.Get, "/api/notifications")

    suspend fun getUserNotices(): UserNoticesResponse = call(HttpMethod.Get, "/api/notices")

    suspend fun dismissUserNotice(id: String): MessageResponse = call(HttpMethod.Post, "/api/notices/$id/dismiss")

    suspend fun markUserNoticeRead(id: String): MessageResponse = call(HttpMethod.Post, "/api/notices/$id/read")

    /**
     * Runs on Dispatchers.IO because uploadImageRequest makes a blocking OkHttp call. The upload
     * URL is read from the settings on every call.
     */
    private suspend fun upload(bytes: ByteArray, fileName: String, mimeType: String): String =
        withContext(Dispatchers.IO) { uploadImageRequest(bytes, fileName, mimeType, settings.imageUploadUrl.value) }

    /**
     * inline with a reified T so that response.body() decodes into the caller's declared type.
     * block runs last, so it can set the body and override the defaults set before it.
     */
    private suspend inline fun <reified T> call(
        method: HttpMethod,
        path: String,
        block: HttpRequestBuilder.() -> Unit = {},
    ): T {
        // The base URL is read per request and a trailing slash dropped, so a base ending in "/"
        // plus "/api/sync" gets exactly one slash between them.
        val response = http.request(settings.muzoApiUrl.value.trimEnd('/') + path) {
            this.method = method
            session.currentToken()?.let { bearerAuth(it) }
            // The JSON content type is set on every request, including GETs and DELETEs that carry
            // no body.
            contentType(ContentType.Application.Json)
            block()
        }
        // The error body is tried as a MessageResponse, preferring its error field over its
        // message. Text that does not decode becomes the message as is. Example: a 400 with
        // {"error":"bad code"} throws MuzoException(400, "bad code").
        if (!response.status.isSuccess()) {
            val text = response.bodyAsText()
            val message = runCatching { json.decodeFromString(MessageResponse.serializer(), text) }
                .map { it.error ?: it.message }
                .getOrDefault(text)
            throw MuzoException(response.status.value, message)
        }
        // A 2xx reply that does not fit T fails inside body() with a serialization error, not
        // MuzoException.
        return response.body()
    }

    companion object {
        /** The JSON format of the MUZO API and of the cached account. */
        val json = Json {
            // Lets the server add fields the models lack without breaking decoding.
            ignoreUnknownKeys = true
            // A null or unknown enum value for a non-nullable field that has a default decodes as
            // that default instead of failing.
            coerceInputValues = true
        }
    }
}
