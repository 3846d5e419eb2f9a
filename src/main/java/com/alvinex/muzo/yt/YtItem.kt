/*
 * Sealed, serializable item shape: a key, a title and an optional thumbnail.
 */
package com.alvinex.muzo.yt

import kotlinx.serialization.Serializable

@Serializable
sealed interface YtItem {
    val key: String
    val title: String
    val thumbnail: String?
}
