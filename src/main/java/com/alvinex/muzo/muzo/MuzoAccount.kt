package com.alvinex.muzo.muzo

import kotlinx.coroutines.flow.StateFlow
import unnamed.AppLog
import unnamed.PremiumCache

/**
 * Account operations: sign-in, profile, password, avatar, referral, promo
 * and deletion. Talks to the server through [MuzoClient], stores the signed-in
 * state in [MuzoSession] and runs [MuzoLibrary.refresh] after each sign-in.
 */
class MuzoAccount(
    private val client: MuzoClient,
    private val session: MuzoSession,
    private val library: MuzoLibrary,
) {
    val user: StateFlow<MuzoUser?>
        get() = session.user
    val isSignedIn: StateFlow<Boolean>
        get() = session.isSignedIn

    /** Fired when a server response carries a popup_notice for the user. */
    var onPopupNotice: ((UserNoticeItem) -> Unit)? = null

    /**
     * Shared tail of signup/login/google: pull user+token out, surface the
     * popup notice, seed the library, and normalise errors.
     */
    private suspend fun authenticate(what: String, call: suspend () -> AuthResponse): Result<MuzoUser> {
        val response = runCatching { call() }
        // The raw error is logged before friendly() replaces it with a user-facing message.
        response.onFailure { AppLog.log(TAG, "$what failed: ${AppLog.describe(it)}", true) }
        return response.mapCatching {
            // A blank token fails the sign-in before anything is stored in the session.
            // IllegalArgumentException passes through friendly() unchanged, so the caller sees
            // this exact message.
            if (it.token.isBlank()) throw IllegalArgumentException("Server returned no token")
            session.onAuthenticated(it)
            it.popup_notice?.let { notice -> onPopupNotice?.invoke(notice) }
            AppLog.log(TAG, "$what ok as ${it.user.username}", false)
            // This runs after the session is stored, so if refresh() throws, the call reports
            // failure even though the user stays signed in.
            library.refresh()
            it.user
        }.recoverCatching { throw it.friendly() }
    }

    /**
     * Username and email are trimmed, but the password is sent exactly as typed.
     */
    suspend fun signUp(username: String, email: String, password: String, referralCode: String? = null): Result<MuzoUser> =
        authenticate("sign up") { client.signUp(username.trim(), email.trim(), password, referralCode) }

    suspend fun logIn(identifier: String, password: String): Result<MuzoUser> =
        authenticate("log in") { client.logIn(identifier.trim(), password) }

    /** Sign in with a Google ID token. */
    suspend fun google(idToken: String, referralCode: String? = null): Result<MuzoUser> =
        authenticate("google sign in") { client.google(idToken, referralCode) }

    /** Ask the server to start a password reset for the given email. */
    suspend fun forgotPassword(email: String): Result<String> =
        runCatching { client.forgotPassword(email.trim()).message }
            .recoverCatching { throw it.friendly() }

    /** Fetch the current user, falling back to the full profile when me() fails. */
    suspend fun fetchMe(): Result<MuzoUser> {
        val result = runCatching {
            // A failure of me() is swallowed here so profile() can be tried instead. Only a
            // failure of profile() fails the whole fetch. A popup notice can only come from me().
            val response = runCatching { client.me() }.getOrNull()
            if (response != null) {
                response.popup_notice?.let { notice -> onPopupNotice?.invoke(notice) }
                response.user
            } else {
                AppLog.log(TAG, "me() failed, falling back to profile()", false)
                client.profile()
            }
        }
        result.onSuccess { 
            session.updateUser(it, true)
            AppLog.log(TAG, "fetchMe updated user: id=${it.id}, name=${it.displayNameOrUsername}, isPremium=${it.isPremium}", false)
        }.onFailure { 
            AppLog.log(TAG, "fetchMe failed: ${it.message}", true) 
            // When the fetch fails, for example while offline, a user cached as premium keeps
            // premium in PremiumCache instead of losing it.
            if (session.isCachedPremium()) {
                PremiumCache.setPremium(true)
            }
        }
        return result.recoverCatching { throw it.friendly() }
    }

    /** Fetch the full profile and store it. */
    suspend fun refreshProfile(): Result<MuzoUser> =
        runCatching { client.profile() }
            .onSuccess { session.updateUser(it, true) }
            .recoverCatching { throw it.friendly() }

    suspend fun updateProfile(
        username: String? = null,
        email: String? = null,
        currentPassword: String? = null,
        newPassword: String? = null,
        avatar: String? = null,
    ): Result<MuzoUser> =
        runCatching {
            client.updateProfile(username, email, currentPassword, newPassword, avatar).toUser()
        }
            .onSuccess { session.updateProfileMetadata(it) }
            .recoverCatching { throw it.friendly() }

    suspend fun changePassword(current: String, newPassword: String): Result<String> =
        runCatching { client.changePassword(current, newPassword).message }
            .recoverCatching { throw it.friendly() }

    suspend fun claimReferralReward(): Result<ReferralClaimResponse> =
        runCatching { client.claimReferralReward() }
            .recoverCatching { throw it.friendly() }

    suspend fun getReferralDetails(): Result<ReferralDetailsResponse> =
        runCatching { client.getReferralDetails() }
            .recoverCatching { throw it.friendly() }

    /**
     * Set the avatar URL on the server and stamp the returned avatar onto the
     * current user. Returns the resolved avatar URL.
     */
    suspend fun setAvatar(url: String): Result<String?> =
        runCatching {
            client.setAvatarUrl(url).also { response ->
                val current = session.user.value ?: return@also
                session.updateProfileMetadata(
                    current.copy(
                        avatar = response.avatar,
                        avatarUrl = response.avatarUrl,
                    )
                )
            }.let { it.avatarUrl ?: it.avatar }
        }.recoverCatching { throw it.friendly() }

    /**
     * Upload the user's avatar. On success the returned avatar is stamped onto
     * the current user so the UI shows it instantly.
     */
    suspend fun uploadAvatar(bytes: ByteArray, fileName: String, mimeType: String): Result<String?> =
        runCatching {
            client.uploadAvatar(bytes, fileName, mimeType).also { response ->
                val current = session.user.value ?: return@also
                session.updateProfileMetadata(
                    current.copy(
                        avatar = response.avatar,
                        avatarUrl = response.avatarUrl,
                    )
                )
            }.let { it.avatarUrl ?: it.avatar }
        }.recoverCatching { throw it.friendly() }

    /** Redeem a promo code and apply the returned premium state to the current user. */
    suspend fun redeemPromoCode(code: String): Result<PromoRedeemResponse> =
        runCatching {
            val response = client.redeemPromoCode(code.trim())
            // Update the in-memory user so the premium state shows without
            // waiting for a fetchMe() round-trip.
            val updated = session.user.value?.copy(
                premium = response.premium,
                isPremium = response.premium >= 1 || response.isLifetime,
                premiumUntil = response.premiumUntil,
                isLifetime = response.isLifetime,
            )
            // With no signed-in user, nothing is stored locally, but the redeem response is still
            // returned as success.
            if (updated != null) session.updateUser(updated, true)
            response
        }.recoverCatching { throw it.friendly() }

    suspend fun requestDeletion(email: String, password: String): Result<String> =
        runCatching { client.requestDeletion(email.trim(), password).message }
            .recoverCatching { throw it.friendly() }

    suspend fun verifyDeletion(email: String, password: String, otp: String) =
        runCatching { client.verifyDeletion(email.trim(), password, otp.trim()).dataSummary }
            .recoverCatching { throw it.friendly() }

    suspend fun confirmDeletion(email: String, otp: String): Result<String> =
        runCatching { client.confirmDeletion(email.trim(), otp.trim()).message }.also {
            // Sign-out happens only after the server confirms deletion, and before errors are
            // mapped by friendly().
            if (it.isSuccess) signOut()
        }.recoverCatching { throw it.friendly() }

    fun updateUser(user: MuzoUser) = session.updateUser(user)

    fun signOut() {
        session.signOut()
        // The library's local copy is cleared so the next account does not see this user's data.
        library.clearLocalCopy()
        AppLog.log(TAG, "signed out", false)
    }

    /**
     * MuzoException and IllegalArgumentException keep their own messages. Any other error becomes
     * a generic connection message that keeps the original error as its cause.
     */
    private fun Throwable.friendly(): Throwable = when {
        this is MuzoException -> this
        this is IllegalArgumentException -> this
        else -> Exception("Couldn't reach MUZO — check your connection", this)
    }

    private companion object {
        const val TAG = "account"
    }
}
