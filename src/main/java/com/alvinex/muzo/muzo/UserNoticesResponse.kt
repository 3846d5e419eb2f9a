/*
 * Models a user-notices reply for kotlinx.serialization, and the defaults fill in any keys missing
 * from the input.
 */
package com.alvinex.muzo.muzo

import kotlinx.serialization.Serializable

/**
 * Property names such as popup_notice are also the serialized key names.
 */
@Serializable
data class UserNoticesResponse(
    val success: Boolean = true,
    val count: Int = 0,
    val notices: List<UserNoticeItem> = emptyList(),
    val popups: List<UserNoticeItem> = emptyList(),
    val popup_notice: UserNoticeItem? = null,
)
