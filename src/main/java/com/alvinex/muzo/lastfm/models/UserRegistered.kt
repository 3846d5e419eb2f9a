/*
 * Holds a registration value decoded from JSON, where the "#text" key maps to text.
 */
package com.alvinex.muzo.lastfm.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserRegistered(
    val unixtime: String? = null,
    @SerialName("#text") val text: Int? = null
)
