/*
 * Holds a list of trending songs with its count and generation time.
 */
package com.alvinex.muzo.muzo

import kotlinx.serialization.Serializable

/**
 * Defaults fill any fields absent from the serialized data.
 */
@Serializable
data class TrendingResponse(
    val trending: List<MuzoTrendingSong> = emptyList(),
    val count: Int = 0,
    val generatedAt: String? = null,
)
