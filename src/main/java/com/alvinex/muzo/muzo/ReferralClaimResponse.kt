/*
 * Holds the decoded reply to a referral claim; defaults let missing keys decode.
 */
package com.alvinex.muzo.muzo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReferralClaimResponse(
    val success: Boolean = false,
    val message: String = "",
    @SerialName("total_referrals") val totalReferrals: Int = 0
)
