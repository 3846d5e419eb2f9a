/*
 * Album of a recent-track JSON entry: the "#text" key fills text, and absent keys stay null.
 */
package com.alvinex.muzo.lastfm.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RecentTrackAlbum(
    @SerialName("#text") val text: String? = null,
    val mbid: String? = null
) {
    companion object
}
