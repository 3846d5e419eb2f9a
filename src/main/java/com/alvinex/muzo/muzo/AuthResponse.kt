/*
 * Serializable authentication reply; every field has a default, so a payload missing any of these
 * keys still decodes.
 */
package com.alvinex.muzo.muzo

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val message: String = "",
    val token: String = "",
    val user: MuzoUser = MuzoUser(),
    val popup_notice: UserNoticeItem? = null,
    val pending_notices: List<UserNoticeItem> = emptyList(),
)
