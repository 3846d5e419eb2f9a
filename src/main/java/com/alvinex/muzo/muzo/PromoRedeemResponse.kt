/*
 * Holds the decoded reply to redeeming a promo code, mapping snake_case JSON keys onto Kotlin
 * properties.
 */
package com.alvinex.muzo.muzo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a reply missing any key still decodes.
 */
@Serializable
data class PromoRedeemResponse(
    val success: Boolean = false,
    val message: String = "",
    val premium: Int = 0,
    @SerialName("premium_until") val premiumUntil: String? = null,
    @SerialName("is_lifetime") val isLifetime: Boolean = false
)
