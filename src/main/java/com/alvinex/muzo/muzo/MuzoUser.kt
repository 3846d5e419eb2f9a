package com.alvinex.muzo.muzo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The signed-in MUZO user. Every field has a default, so a partial user still decodes; premium and
 * isPremium accept the server's booleans, numbers and strings.
 */
@Serializable
data class MuzoUser(
    val id: Long = 0,
    val username: String = "",
    val email: String = "",
    val avatar: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    @SerialName("has_password") val hasPassword: Boolean = false,
    @SerialName("has_google") val hasGoogle: Boolean = false,
    val name: String? = null,
    @SerialName("display_name") val displayName: String? = null,
    @Serializable(with = FlexiblePremium::class) val premium: Int = 0,
    @SerialName("is_premium") @Serializable(with = FlexibleBoolean::class) val isPremium: Boolean = false,
    @SerialName("premium_until") val premiumUntil: String? = null,
    @SerialName("is_lifetime") val isLifetime: Boolean = false,
    @SerialName("referral_code") val referralCode: String? = null,
    @SerialName("referred_by") val referredBy: Long? = null,
) {
    val displayNameOrUsername: String
        get() = displayName?.takeIf { it.isNotBlank() } ?: name?.takeIf { it.isNotBlank() } ?: username
}
