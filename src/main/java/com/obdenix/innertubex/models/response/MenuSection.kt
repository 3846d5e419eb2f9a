/*
 * A serializable response model holding one optional title, null when missing.
 */
package com.obdenix.innertubex.models.response

import kotlinx.serialization.Serializable

@Serializable
data class MenuSection(
    val title: String? = null,
)
