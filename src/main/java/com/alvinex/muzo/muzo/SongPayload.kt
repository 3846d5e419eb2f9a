/*
 * Serializable song record where videoId and title are required; the null defaults let decoding
 * omit the other fields.
 */
package com.alvinex.muzo.muzo

import kotlinx.serialization.Serializable

@Serializable
data class SongPayload(
    val videoId : String,
    val title : String,
    val channelName : String? = null,
    val thumbnail: String? = null,
    val duration: Long? = null,
    val album: String? = null,
    val added_at: String? = null
)
