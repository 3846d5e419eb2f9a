/*
 * Holds the reply to a deletion verification: a message, a delete token and a data summary, each
 * defaulted so absent JSON keys still decode.
 */
package com.alvinex.muzo.muzo

import kotlinx.serialization.Serializable

@Serializable
data class DeletionVerifyResponse(
    val message: String = "",
    val deleteToken: String = "",
    val dataSummary: DeletionSummary = DeletionSummary()
)
