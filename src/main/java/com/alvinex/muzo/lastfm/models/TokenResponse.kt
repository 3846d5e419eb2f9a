/*
 * Decodes a JSON object whose required, non-null "token" string field becomes the token property.
 */
package com.alvinex.muzo.lastfm.models

import kotlinx.serialization.Serializable

@Serializable
data class TokenResponse(
    val token: String
)
