/*
 * Serializable request body carrying one email address, which has no default and so must be
 * present when decoding.
 */
package com.alvinex.muzo.muzo

import kotlinx.serialization.Serializable

@Serializable
data class EmailRequest(val email: String)
