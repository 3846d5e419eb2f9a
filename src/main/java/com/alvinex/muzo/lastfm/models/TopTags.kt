/*
 * Serializable tag list; a missing list decodes as empty, and each tag holds only a name.
 */
package com.alvinex.muzo.lastfm.models

import kotlinx.serialization.Serializable

@Serializable
data class TopTags(
    val tag: List<Tag> = emptyList(),
)

@Serializable
data class Tag(
    val name: String,
)
