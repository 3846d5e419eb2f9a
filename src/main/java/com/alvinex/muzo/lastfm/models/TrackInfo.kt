/*
 * Serializable track details; toptags stays null when the JSON omits it.
 */
package com.alvinex.muzo.lastfm.models

import kotlinx.serialization.Serializable

@Serializable
data class TrackInfo(
    val toptags: TopTags? = null
)
