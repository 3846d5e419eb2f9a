/*
 * Serializable notifications reply holding broadcasts, user notices and an optional popup notice.
 */
package com.alvinex.muzo.muzo

import kotlinx.serialization.Serializable

/**
 * Each field has a default, so a reply missing any key still decodes.
 */
@Serializable
data class NotificationsResponse(
    val success: Boolean = true,
    val count: Int = 0,
    val notifications: List<BroadcastNotification> = emptyList(),
    val user_notices: List<UserNoticeItem> = emptyList(),
    val popup_notice: UserNoticeItem? = null
)
