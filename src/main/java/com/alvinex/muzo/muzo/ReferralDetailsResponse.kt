/*
 * Holds a referral summary decoded with kotlinx.serialization, mapping snake_case JSON keys to
 * Kotlin properties.
 */
package com.alvinex.muzo.muzo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes as zero counts, a target of 10, an empty
 * referral list, not eligible, or null for the code, referrer and premium.
 */
@Serializable
data class ReferralDetailsResponse(
    @SerialName("referral_code")
    val referralCode: String? = null,
    @SerialName("referred_by")
    val referredBy: Long? = null,
    @SerialName("total_referrals")
    val totalReferrals: Int = 0,
    @SerialName("pending_referrals")
    val pendingReferrals: Int = 0,
    @SerialName("approved_referrals")
    val approvedReferrals: Int = 0,
    @SerialName("rejected_referrals")
    val rejectedReferrals: Int = 0,
    @SerialName("target_required")
    val targetRequired: Int = 10,
    @SerialName("eligible_for_claim")
    val eligibleForClaim: Boolean = false,
    @SerialName("current_premium")
    val currentPremium: ReferralPremiumStatus? = null,
    @SerialName("referrals")
    val referrals: List<ReferralItem> = emptyList()
)
