/*
 * Describes a serializable notification whose fields all have defaults, so sparse JSON still
 * decodes.
 */
package com.alvinex.muzo.muzo

import kotlinx.serialization.Serializable

/**
 * kind defaults to "info", and image is the only nullable field.
 */
@Serializable
data class BroadcastNotification(
    val id: String = "",
    val kind: String = "info",
    val title: String = "",
    val message: String = "",
    val image: String? = null,
    val createdAt: String = ""
)
