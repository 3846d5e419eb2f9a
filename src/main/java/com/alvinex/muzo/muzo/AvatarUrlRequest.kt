/*
 * Wraps one required url string for kotlinx serialization, with no default.
 */
package com.alvinex.muzo.muzo

import kotlinx.serialization.Serializable

@Serializable
data class AvatarUrlRequest(
    val url: String
)
