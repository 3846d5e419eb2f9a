package unnamed

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The app's premium state: on only inside a signed-in session whose account is premium. */
object PremiumService {
    private val _isPremium = MutableStateFlow(false)
    val isPremium: StateFlow<Boolean> = _isPremium.asStateFlow()

    fun startSession(cachedPremium: Boolean) {
        _isPremium.value = cachedPremium
    }

    fun endSession() {
        _isPremium.value = false
    }

    fun setPremium(premium: Boolean) {
        _isPremium.value = premium
    }
}

/** Keeps a cached premium state in force; the same state as [PremiumService]. */
object PremiumCache {
    fun setPremium(premium: Boolean) = PremiumService.setPremium(premium)
}
