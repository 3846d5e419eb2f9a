/*
 * Serializable artist record that fills in YtItem, using its url as key; subscribers defaults to 0
 * and verified to false.
 */
package com.alvinex.muzo.yt

import kotlinx.serialization.Serializable

@Serializable
data class Artist(
    val id: String,
    val url: String,
    override val title: String,
    override val thumbnail: String? = null,
    val subscribers: Long = 0L,
    val verified: Boolean = false,
    val description: String? = null,
    val banner: String? = null,
) : YtItem {
    override val key: String get() = url
}
