/*
 * Holds one referral record decoded by kotlinx.serialization, with each field given a default
 * value.
 */
package com.alvinex.muzo.muzo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SerialName keys map the snake_case timestamp fields; a missing status key decodes as
 * "pending".
 */
@Serializable
data class ReferralItem(
    val id: Long = 0L,
    val username: String = "",
    @SerialName("joined_at") val joinedAt: String? = null,
    val status: String = "pending",
    @SerialName("verified_at") val verifiedAt: String? = null
)
