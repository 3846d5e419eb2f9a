package com.alvinex.muzo.muzo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ═════════════════════════════════════
// REFERRAL MODELS
// ═════════════════════════════════════

@Serializable
data class ReferralPremiumStatus(
    val premium: Int = 0,
    @SerialName("premium_until") val premiumUntil: String? = null,
    @SerialName("is_lifetime") val isLifetime: Boolean = false
)
