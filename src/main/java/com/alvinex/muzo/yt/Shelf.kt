/*
 * Serializable record of one titled group of YtItem entries.
 */
package com.alvinex.muzo.yt

import kotlinx.serialization.Serializable

/**
 * When decoding, absent optional fields become null and an absent layout becomes Grid.
 */
@Serializable
data class Shelf(
    val id: String,
    val title: String,
    val subtitle: String? = null,
    val items: List<YtItem>,
    val layout: ShelfLayout = ShelfLayout.Grid,
    val browseId: String? = null,
    val params: String? = null,
)
