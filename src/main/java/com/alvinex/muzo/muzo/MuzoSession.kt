package com.alvinex.muzo.muzo

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import unnamed.PremiumService

/**
 * Holds the Muzo session (auth token + user) and exposes them as [StateFlow]s so
 * callers can observe sign-in state. Token and user are persisted through
 * [MuzoStore] so the session survives app restarts.
 */
class MuzoSession(private val store: MuzoStore) {

  /**
   * A blank stored token counts as signed out.
   */
  private val _token = MutableStateFlow(store.readToken().takeIf { !it.isNullOrBlank() })
  val token: StateFlow<String?> = _token.asStateFlow()

  /**
   * Stored user JSON that fails to decode yields null instead of throwing.
   */
  private val _user = MutableStateFlow<MuzoUser?>(
    store.readUser()?.let { raw ->
      runCatching { MuzoClient.json.decodeFromString<MuzoUser>(raw) }.getOrNull()
    },
  )
  val user: StateFlow<MuzoUser?> = _user.asStateFlow()

  private val _signedIn = MutableStateFlow(_token.value != null)
  /**
   * Runs after _token and _user are initialised; above them, isCachedPremium would read an
   * uninitialised _user.
   */
  init {
    if (_token.value != null) PremiumService.startSession(isCachedPremium())
    else PremiumService.endSession()
  }
  val isSignedIn: StateFlow<Boolean> = _signedIn.asStateFlow()

  fun currentToken(): String? = _token.value

  fun isCachedPremium(): Boolean =
    store.readPremium() == true || _user.value?.isPremium == true

  /** Persist a freshly-issued token. */
  fun onAuthenticated(response: AuthResponse) {
    // A blank token is stored as null and leaves the session signed out.
    _token.value = response.token.takeIf { it.isNotBlank() }
    store.writeToken(_token.value)
    updateUser(response.user, isDefinitive = true)
    _signedIn.value = _token.value != null
  }

  /** Re-reads token and user from [MuzoStore] and refreshes the premium session. */
  fun reloadFromStore() {
    val storedToken = store.readToken().takeIf { !it.isNullOrBlank() }
    _token.value = storedToken
    _user.value = store.readUser()?.let { raw ->
      runCatching { MuzoClient.json.decodeFromString<MuzoUser>(raw) }.getOrNull()
    }
    _signedIn.value = storedToken != null
    if (storedToken != null) PremiumService.startSession(isCachedPremium())
    else PremiumService.endSession()
  }

  fun signOut() {
    _token.value = null
    _user.value = null
    _signedIn.value = false
    store.writePremium(false)
    PremiumService.endSession()
    store.writeToken(null)
    store.writeUser(null)
  }

  /**
   * Updates metadata (name, email, etc.) WITHOUT changing premium status.
   */
  fun updateProfileMetadata(user: MuzoUser) {
    val existing = _user.value
    val merged = if (existing != null) {
      // Blank or null fields in the update keep the existing values, and isLifetime can be set
      // here but never cleared. Premium status itself is not taken from user.
      existing.copy(
        id = user.id.takeIf { it != 0L } ?: existing.id,
        username = user.username.takeIf { it.isNotBlank() } ?: existing.username,
        email = user.email.takeIf { it.isNotBlank() } ?: existing.email,
        avatar = user.avatar ?: existing.avatar,
        avatarUrl = user.avatarUrl ?: existing.avatarUrl,
        displayName = user.displayName ?: existing.displayName,
        name = user.name ?: existing.name,
        premiumUntil = user.premiumUntil ?: existing.premiumUntil,
        isLifetime = user.isLifetime || existing.isLifetime,
        referralCode = user.referralCode ?: existing.referralCode,
        referredBy = user.referredBy ?: existing.referredBy,
      )
    } else {
      // No cached user yet: use cached premium state.
      val isPrem = isCachedPremium()
      // A first cached user takes its premium state from the store, not from the update.
      user.copy(premium = if (isPrem) 1 else 0, isPremium = isPrem)
    }
    _user.value = merged
    store.writeUser(runCatching { MuzoClient.json.encodeToString(merged) }.getOrNull())
  }

  /**
   * Replace the cached user and persist the premium flag. Premium can be
   * cleared only if [isDefinitive] is true.
   */
  fun updateUser(user: MuzoUser, isDefinitive: Boolean = false) {
    // A non-definitive update that reports no premium cannot downgrade a cached premium user;
    // cached tier, expiry and lifetime are kept.
    val merged = if (!user.isPremium && isCachedPremium() && !isDefinitive) {
      // Keep the cached premium state if the new user doesn't report active premium
      // and the update is not definitive.
      val premToUse = _user.value?.premium?.takeIf { it > 0 } ?: 1
      val lifetime = _user.value?.isLifetime == true
      val until = _user.value?.premiumUntil
      val refCode = user.referralCode ?: _user.value?.referralCode
      val refBy = user.referredBy ?: _user.value?.referredBy
      user.copy(
        premium = premToUse, isPremium = true,
        premiumUntil = until, isLifetime = lifetime,
        referralCode = refCode, referredBy = refBy
      )
    } else {
      val refCode = user.referralCode ?: _user.value?.referralCode
      val refBy = user.referredBy ?: _user.value?.referredBy
      user.copy(referralCode = refCode, referredBy = refBy)
    }

    _user.value = merged
    if (merged.isPremium) {
      store.writePremium(true)
      PremiumService.setPremium(true)
    } else if (isDefinitive) {
      store.writePremium(false)
      PremiumService.setPremium(false)
    }
    // Persist the user object as JSON into store.
    store.writeUser(runCatching { MuzoClient.json.encodeToString(merged) }.getOrNull())
  }
}
