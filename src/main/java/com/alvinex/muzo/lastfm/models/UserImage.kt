/*
 * Serializable image entry; text reads the JSON key "#text", and size may be absent.
 */
package com.alvinex.muzo.lastfm.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserImage(
    @SerialName("#text") val text: String,
    val size: String? = null
)
