/*
 * Holds a decoded avatar reply: a message plus two optional avatar strings.
 */
package com.alvinex.muzo.muzo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys fall back to the defaults here; avatarUrl is read from the JSON key avatar_url.
 */
@Serializable
data class AvatarResponse(
    val message: String = "",
    val avatar: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null
)
