/*
 * Holds a profile-update reply decoded with kotlinx.serialization. Every field has a default, so
 * absent keys become empty strings, zero, false or null. toUser turns the reply into a MuzoUser.
 */
package com.alvinex.muzo.muzo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProfileUpdateResponse(
    val message: String = "",
    val id: Long = 0,
    val username: String = "",
    val email: String = "",
    val avatar: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    @SerialName("has_password") val hasPassword: Boolean = false,
    @SerialName("has_google") val hasGoogle: Boolean = false,
    val name: String? = null,
    @SerialName("display_name") val displayName: String? = null
) {
    /**
     * Copies every field except message, so the reply text is not carried into the MuzoUser.
     */
    fun toUser(): MuzoUser = MuzoUser(
        id = id,
        username = username,
        email = email,
        avatar = avatar,
        avatarUrl = avatarUrl,
        hasPassword = hasPassword,
        hasGoogle = hasGoogle,
        name = name,
        displayName = displayName
    )
}
