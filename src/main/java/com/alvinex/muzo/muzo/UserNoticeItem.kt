/*
 * Holds one user notice as a serializable record whose defaults fill any fields missing from
 * decoded input, and converts it to a BroadcastNotification.
 */
package com.alvinex.muzo.muzo

import kotlinx.serialization.Serializable

@Serializable
data class UserNoticeItem(
    val id: String = "",
    val userId: Long? = null,
    val userEmail: String? = null,
    val username: String? = null,
    val title: String = "",
    val message: String = "",
    val kind: String? = "popup",
    val type: String? = "popup",
    val isPopup: Boolean = true,
    val dismissible: Boolean = true,
    val actionText: String? = null,
    val actionUrl: String? = null,
    val image: String? = null,
    val read: Boolean = false,
    val dismissed: Boolean = false,
    val createdAt: String? = null,
    val expiresAt: String? = null
) {
    /**
     * Uses kind, else type, else "info". Both default to "popup", so "info" appears only when both
     * are null. A null createdAt becomes an empty string.
     */
    fun toBroadcastNotification(): BroadcastNotification {
        return BroadcastNotification(
            id,
            kind ?: type ?: "info",
            title,
            message,
            image,
            createdAt ?: ""
        )
    }
}
