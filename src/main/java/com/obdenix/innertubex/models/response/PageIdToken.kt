/*
 * Serializable holder for an optional page id, null when absent from the input.
 */
package com.obdenix.innertubex.models.response

import kotlinx.serialization.Serializable

@Serializable
data class PageIdToken(
    val pageId: String? = null
)
