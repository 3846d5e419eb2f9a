/*
 * Serializable artist record in which every field has a default, so absent JSON keys still decode,
 * and the snake_case keys added_at and db_id map onto camel-case properties.
 */
package com.alvinex.muzo.muzo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MuzoArtist(
    val browseId: String = "",
    val name: String = "",
    val thumbnail: String? = null,
    @SerialName("added_at") val addedAt: String? = null,
    @SerialName("db_id") val dbId: Long? = null,
)
