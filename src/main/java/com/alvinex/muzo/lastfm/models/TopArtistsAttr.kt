/*
 * Serializable paging attributes, all optional strings: user, page and total pages.
 */
package com.alvinex.muzo.lastfm.models

import kotlinx.serialization.Serializable

@Serializable
data class TopArtistsAttr(
    val user: String? = null,
    val page: String? = null,
    val totalPages: String? = null,
)
