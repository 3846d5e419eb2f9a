/*
 * Holds a multi-page menu's list of sections for deserialization.
 */
package com.obdenix.innertubex.models.response

import kotlinx.serialization.Serializable

/**
 * A missing sections field decodes as an empty list.
 */
@Serializable
data class MultiPageMenuRenderer(
    val sections: List<MenuSection> = emptyList(),
)
