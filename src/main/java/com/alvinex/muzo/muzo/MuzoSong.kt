/*
 * Holds one song decoded from JSON; every field has a default, so absent keys become empty strings
 * or nulls instead of failing decoding.
 */
package com.alvinex.muzo.muzo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only addedAt is renamed on the wire (added_at); duration decoding is handed to FlexibleSeconds.
 */
@Serializable
data class MuzoSong(
    val videoId: String = "",
    val title: String = "",
    val channelName: String? = null,
    val thumbnail: String? = null,
    @Serializable(with = FlexibleSeconds::class) val duration: Long? = null,
    val albumName: String? = null,
    val albumId: String? = null,
    @SerialName("added_at") val addedAt: String? = null,
)
