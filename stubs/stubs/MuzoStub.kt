package stubs

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Stand-in for the MUZO backend: accounts with Bearer tokens, the synced library, playlists,
 * trending counted from recorded plays, broadcasts, user notices, status, referral, promo codes and
 * account deletion, all kept in memory. Promo codes are refused unless a test registers one; Google
 * sign-in is a plain stand-in that takes any non-blank id token as the account's identity.
 */
class MuzoStub : StubServer() {
    class Account(val id: Long, var username: String, var email: String, var password: String?, val google: String?) {
        var avatar: String? = null
        var premium = 0
        var premiumUntil: String? = null
        var lifetime = false
        val referralCode = "REF$id"
        var referredBy: Long? = null
        val history = mutableListOf<JsonObject>()
        val favorites = mutableListOf<JsonObject>()
        val artists = mutableListOf<JsonObject>()
        val playlists = mutableListOf<JsonObject>()
        var deletionOtp: String? = null
        var deletionVerified = false
    }

    private class Promo(val premium: Int, val lifetime: Boolean)

    val accounts = mutableListOf<Account>()
    private val tokens = mutableMapOf<String, Account>()
    private val plays = mutableMapOf<String, Pair<JsonObject, MutableSet<Long>>>()
    private val promos = mutableMapOf<String, Promo>()
    private val broadcasts = mutableListOf<JsonObject>()
    private val notices = mutableListOf<JsonObject>()
    val dismissed = mutableSetOf<String>()
    val read = mutableSetOf<String>()
    private var maintenance: String? = null
    private var nextId = 1L

    // ── what a test sets and reads ────────────────────────────────────────

    fun registerPromo(code: String, premium: Int, lifetime: Boolean = false) = synchronized(this) { promos[code] = Promo(premium, lifetime) }

    fun setMaintenance(reason: String?) = synchronized(this) { maintenance = reason }

    fun broadcast(title: String, message: String) = synchronized(this) {
        broadcasts += obj("id" to "b${nextId++}", "kind" to "info", "title" to title, "message" to message, "createdAt" to now())
    }

    /** A popup notice for every user (or for [email] only), optionally with an action URL. */
    fun notice(title: String, message: String, actionUrl: String? = null, popup: Boolean = true, email: String? = null) = synchronized(this) {
        obj(
            "id" to "n${nextId++}", "userEmail" to email, "title" to title, "message" to message, "isPopup" to popup,
            "actionUrl" to actionUrl, "createdAt" to now(),
        ).also { notices += it }
    }

    /** Ends every session of [email], so its token answers 401. */
    fun revokeTokens(email: String) = synchronized(this) { tokens.values.removeAll { it.email == email } }

    fun account(email: String) = synchronized(this) { accounts.firstOrNull { it.email == email } }

    // ── HTTP ──────────────────────────────────────────────────────────────

    override fun handle(request: Request): Reply {
        val parts = request.path.removePrefix("/api/").split('/')
        val route = "${request.method} ${parts.mapIndexed { i, p -> if (i > 0 && parts[0] in ID_ROUTES && p !in WORDS) "*" else p }.joinToString("/")}"
        when (route) {
            "POST auth/signup" -> return signUp(request)
            "POST auth/login" -> {
                val who = request.str("email").orEmpty()
                val account = accounts.firstOrNull { (it.email == who || it.username == who) && it.password == request.str("password") }
                    ?: return error(401, "Invalid email or password")
                return auth(account, "Logged in")
            }
            "POST auth/google" -> {
                val idToken = request.str("id_token")?.takeIf { it.isNotBlank() } ?: return error(400, "Missing id token")
                val account = accounts.firstOrNull { it.google == idToken }
                    ?: Account(nextId++, "google$nextId", "$idToken@google.local", null, idToken).also { accounts += it }
                return auth(account, "Signed in with Google")
            }
            "POST auth/forgot-password" -> return json(200, obj("message" to "If ${request.str("email")} has an account, a reset link was sent"))
            "GET trending" -> return trending(request.query["limit"]?.toIntOrNull() ?: 20)
            "GET status" -> return json(200, obj("online" to true, "isMaintenance" to (maintenance != null), "maintenanceReason" to maintenance, "timestamp" to now()))
            "GET notifications" -> {
                val mine = tokens[request.bearer]?.let { noticesOf(it) }.orEmpty()
                return json(200, obj("count" to broadcasts.size, "notifications" to broadcasts, "user_notices" to mine, "popup_notice" to popupOf(mine)))
            }
        }
        val me = tokens[request.bearer] ?: return error(401, "Unauthorized")
        val id = parts.getOrNull(1)
        return when (route) {
            "GET auth/me" -> json(200, obj("user" to user(me), "popup_notice" to popupOf(noticesOf(me))))
            "GET user/profile" -> json(200, user(me))
            "PUT user/profile" -> updateProfile(me, request)
            "POST user/change-password" -> {
                if (me.password != request.str("current_password")) return error(400, "Current password is wrong")
                me.password = request.str("new_password")
                json(200, obj("message" to "Password changed"))
            }
            "PUT user/avatar" -> {
                me.avatar = request.str("url")
                json(200, obj("message" to "Avatar updated", "avatar" to me.avatar, "avatar_url" to me.avatar))
            }
            "GET referral" -> {
                val referred = accounts.filter { it.referredBy == me.id }
                json(
                    200,
                    obj(
                        "referral_code" to me.referralCode, "referred_by" to me.referredBy, "total_referrals" to referred.size,
                        "approved_referrals" to referred.size, "eligible_for_claim" to (referred.size >= TARGET),
                        "referrals" to referred.map { obj("id" to it.id, "username" to it.username, "status" to "approved") },
                    ),
                )
            }
            "POST referral/claim" -> {
                val count = accounts.count { it.referredBy == me.id }
                if (count < TARGET) return json(400, obj("success" to false, "message" to "$count of $TARGET referrals", "total_referrals" to count))
                me.premium = 1
                json(200, obj("success" to true, "message" to "Premium unlocked", "total_referrals" to count))
            }
            "POST promo/redeem" -> {
                val promo = promos[request.str("code")] ?: return error(404, "Invalid promo code")
                me.premium = promo.premium
                me.lifetime = promo.lifetime
                json(200, obj("success" to true, "message" to "Code redeemed", "premium" to me.premium, "is_lifetime" to me.lifetime))
            }
            "POST account/delete/request" -> {
                if (me.email != request.str("email") || me.password != request.str("password")) return error(401, "Invalid email or password")
                me.deletionOtp = (100000..999999).random().toString()
                println("[muzo-stub] deletion code for ${me.email}: ${me.deletionOtp}")
                json(200, obj("message" to "A code was sent to ${me.email}"))
            }
            "POST account/delete/verify" -> {
                if (me.password != request.str("password") || me.deletionOtp == null || me.deletionOtp != request.str("otp")) return error(400, "Invalid code")
                me.deletionVerified = true
                val summary = obj(
                    "username" to me.username, "email" to me.email, "playlistsCount" to me.playlists.size,
                    "historyCount" to me.history.size, "favoritesCount" to me.favorites.size, "followedCount" to me.artists.size,
                )
                json(200, obj("message" to "Verified", "deleteToken" to UUID.randomUUID().toString(), "dataSummary" to summary))
            }
            "POST account/delete/confirm" -> {
                if (!me.deletionVerified || me.deletionOtp != request.str("otp") || me.email != request.str("email")) return error(400, "Invalid code")
                accounts -= me
                tokens.values.removeAll { it === me }
                json(200, obj("message" to "Account deleted"))
            }
            "GET sync" -> json(200, synced(me))
            "POST history" -> {
                val song = song(request.json)
                me.history.removeAll { it.str("videoId") == song.str("videoId") }
                me.history.add(0, song)
                plays.getOrPut(song.str("videoId")!!) { song to mutableSetOf() }.second += me.id
                json(200, obj("message" to "Recorded", "song" to song))
            }
            "POST favorites" -> json(200, obj("message" to "Added", "song" to addSong(me.favorites, request.json)))
            "POST artists" -> json(200, obj("message" to "Followed", "artist" to addArtist(me, request.json)))
            "POST history/import" -> json(200, obj("added" to request.json.songs().count { addSong(me.history, it) != null }))
            "POST favorites/import" -> json(200, obj("added" to request.json.songs().count { addSong(me.favorites, it) != null }))
            "POST artists/import" -> json(200, obj("added" to (request.json["artists"] as JsonArray).count { addArtist(me, it as JsonObject) != null }))
            "POST playlists/import" -> {
                val imports = kotlinx.serialization.json.Json.parseToJsonElement(request.body.decodeToString()) as JsonArray
                var songs = 0
                imports.forEach { p ->
                    val playlist = newPlaylist(me, (p as JsonObject).str("name")!!, p.str("description"), null)
                    songs += p.songs().size
                    replacePlaylist(me, playlist.with("songs" to p.songs().map { song(it) }))
                }
                json(200, obj("playlists_created" to imports.size, "songs_added" to songs))
            }
            "DELETE history" -> clear(me.history)
            "DELETE favorites" -> clear(me.favorites)
            "DELETE history/*" -> remove(me.history, "videoId", id)
            "DELETE favorites/*" -> remove(me.favorites, "videoId", id)
            "DELETE artists/*" -> remove(me.artists, "browseId", id)
            "POST playlists" -> json(200, obj("message" to "Created", "playlist" to newPlaylist(me, request.str("name") ?: return error(400, "Name required"), request.str("description"), request.str("cover_url"))))
            "PUT playlists/*" -> {
                val playlist = playlist(me, id) ?: return error(404, "Playlist not found")
                val updated = playlist.with("name" to (request.str("name") ?: playlist.str("name")), "cover" to (request.str("cover") ?: playlist.str("cover")))
                json(200, obj("message" to "Updated", "playlist" to replacePlaylist(me, updated)))
            }
            "DELETE playlists/*" -> remove(me.playlists, "id", id)
            "POST playlists/*/songs" -> {
                val playlist = playlist(me, id) ?: return error(404, "Playlist not found")
                val songs = (playlist["songs"] as JsonArray).map { it as JsonObject }.toMutableList()
                if (songs.none { it.str("videoId") == request.str("videoId") }) songs.add(0, song(request.json))
                replacePlaylist(me, playlist.with("songs" to songs))
                json(200, obj("message" to "Added"))
            }
            "DELETE playlists/*/songs/*" -> {
                val playlist = playlist(me, id) ?: return error(404, "Playlist not found")
                val songs = (playlist["songs"] as JsonArray).filter { (it as JsonObject).str("videoId") != parts[3] }
                replacePlaylist(me, playlist.with("songs" to songs))
                json(200, obj("message" to "Removed"))
            }
            "GET notices" -> {
                val mine = noticesOf(me)
                json(200, obj("count" to mine.size, "notices" to mine, "popups" to mine.filter { it.str("isPopup") == "true" }, "popup_notice" to popupOf(mine)))
            }
            "POST notices/*/dismiss" -> mark(dismissed, id)
            "POST notices/*/read" -> mark(read, id)
            else -> error(404, "No route ${request.method} ${request.path}")
        }
    }

    private fun signUp(request: Request): Reply {
        val email = request.str("email")?.takeIf { '@' in it } ?: return error(400, "A valid email is required")
        val password = request.str("password")?.takeIf { it.length >= 6 } ?: return error(400, "Password must have at least 6 characters")
        if (accounts.any { it.email == email }) return error(409, "Email already registered")
        val account = Account(nextId++, request.str("username").orEmpty(), email, password, null)
        account.referredBy = accounts.firstOrNull { it.referralCode == request.str("referral_code") }?.id
        accounts += account
        return auth(account, "Account created")
    }

    private fun auth(account: Account, message: String): Reply {
        val token = UUID.randomUUID().toString()
        tokens[token] = account
        return json(200, obj("message" to message, "token" to token, "user" to user(account), "popup_notice" to popupOf(noticesOf(account))))
    }

    private fun updateProfile(me: Account, request: Request): Reply {
        request.str("new_password")?.let {
            if (me.password != null && me.password != request.str("current_password")) return error(400, "Current password is wrong")
            me.password = it
        }
        request.str("email")?.let { email ->
            if (accounts.any { it !== me && it.email == email }) return error(409, "Email already registered")
            me.email = email
        }
        request.str("username")?.let { me.username = it }
        request.str("avatar")?.let { me.avatar = it }
        return json(200, user(me).with("message" to "Profile updated"))
    }

    private fun user(a: Account) = obj(
        "id" to a.id, "username" to a.username, "email" to a.email, "avatar" to a.avatar, "avatar_url" to a.avatar,
        "has_password" to (a.password != null), "has_google" to (a.google != null), "premium" to a.premium,
        "is_premium" to (a.premium > 0 || a.lifetime), "premium_until" to a.premiumUntil, "is_lifetime" to a.lifetime,
        "referral_code" to a.referralCode, "referred_by" to a.referredBy,
    )

    private fun synced(a: Account) = obj(
        "source" to "muzo-stub", "user" to user(a),
        "stats" to obj("history_count" to a.history.size, "favorites_count" to a.favorites.size, "playlists_count" to a.playlists.size, "followed_artists_count" to a.artists.size),
        "history" to a.history, "favorites" to a.favorites, "followedArtists" to a.artists, "playlists" to a.playlists,
        "notices" to noticesOf(a), "popup_notice" to popupOf(noticesOf(a)),
    )

    private fun trending(limit: Int): Reply {
        val ranked = plays.values.sortedByDescending { it.second.size }.take(limit)
        val list = ranked.mapIndexed { i, (song, listeners) -> song.with("rank" to i + 1, "listenerCount" to listeners.size) }
        return json(200, obj("trending" to list, "count" to list.size, "generatedAt" to now()))
    }

    /** A stored song from a client's payload: its album is stored as albumName. */
    private fun song(payload: JsonObject) = obj(
        "videoId" to (payload.str("videoId") ?: error("videoId required")), "title" to payload.str("title").orEmpty(),
        "channelName" to payload.str("channelName"), "thumbnail" to payload.str("thumbnail"), "duration" to payload["duration"],
        "albumName" to payload.str("album"), "added_at" to (payload.str("added_at") ?: now()),
    )

    private fun addSong(list: MutableList<JsonObject>, payload: JsonObject): JsonObject? {
        val song = song(payload)
        if (list.any { it.str("videoId") == song.str("videoId") }) return null
        return song.also { list.add(0, it) }
    }

    private fun addArtist(a: Account, payload: JsonObject): JsonObject? {
        val browseId = payload.str("browseId") ?: error("browseId required")
        if (a.artists.any { it.str("browseId") == browseId }) return null
        return obj("browseId" to browseId, "name" to payload.str("name").orEmpty(), "thumbnail" to payload.str("thumbnail"), "added_at" to now())
            .also { a.artists.add(0, it) }
    }

    private fun newPlaylist(a: Account, name: String, description: String?, cover: String?) =
        obj("id" to nextId++, "name" to name, "description" to description, "cover" to cover, "created_at" to now(), "song_count" to 0, "songs" to emptyList<Any>())
            .also { a.playlists.add(0, it) }

    private fun playlist(a: Account, id: String?) = a.playlists.firstOrNull { it.str("id") == id }

    private fun replacePlaylist(a: Account, playlist: JsonObject): JsonObject {
        val counted = playlist.with("song_count" to (playlist["songs"] as JsonArray).size)
        a.playlists.replaceAll { if (it.str("id") == playlist.str("id")) counted else it }
        return counted
    }

    private fun noticesOf(a: Account) = notices.filter { (it.str("userEmail") ?: a.email) == a.email }
        .map { it.with("dismissed" to (it.str("id") in dismissed), "read" to (it.str("id") in read)) }

    private fun popupOf(list: List<JsonObject>) = list.firstOrNull { it.str("isPopup") == "true" && it.str("dismissed") != "true" }

    private fun clear(list: MutableList<JsonObject>) = json(200, obj("message" to "Cleared ${list.size}")).also { list.clear() }

    private fun remove(list: MutableList<JsonObject>, key: String, id: String?): Reply =
        if (list.removeAll { it.str(key) == id }) json(200, obj("message" to "Removed")) else error(404, "Not found")

    private fun mark(set: MutableSet<String>, id: String?): Reply =
        if (notices.any { it.str("id") == id }) json(200, obj("message" to "OK")).also { set += id!! } else error(404, "Notice not found")

    private fun JsonObject.songs() = (this["songs"] as? JsonArray).orEmpty().map { it as JsonObject }

    private fun now() = Instant.now().toString()

    private companion object {
        const val TARGET = 10
        val ID_ROUTES = setOf("history", "favorites", "artists", "playlists", "notices")
        val WORDS = setOf("import", "songs", "dismiss", "read")
    }
}
