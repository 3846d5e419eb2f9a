/*
 * Serializable reply with a message text, empty by default, and an optional error.
 */
package com.alvinex.muzo.muzo

import kotlinx.serialization.Serializable

@Serializable
data class MessageResponse(
    val message: String = "",
    val error: String? = null,
)
