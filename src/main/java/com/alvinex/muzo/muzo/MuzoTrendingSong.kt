/*
 * Holds one ranked trending song for kotlinx.serialization, where every property has a default so
 * any absent key decodes to zero, empty text or null.
 */
package com.alvinex.muzo.muzo

import kotlinx.serialization.Serializable

/**
 * The nullable duration uses the FlexibleSeconds serializer instead of the built-in Long
 * serializer.
 */
@Serializable
data class MuzoTrendingSong(
    val rank: Int = 0,
    val videoId: String = "",
    val title: String = "",
    val channelName: String? = null,
    val thumbnail: String? = null,
    @Serializable(with = FlexibleSeconds::class)
    val duration: Long? = null,
    val albumName: String? = null,
    val albumId: String? = null,
    val listenerCount: Int = 0,
)
