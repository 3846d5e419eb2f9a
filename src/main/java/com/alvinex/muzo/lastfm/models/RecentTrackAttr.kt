/*
 * Attributes of a recent-track JSON entry, where nowplaying stays null when its key is absent.
 */
package com.alvinex.muzo.lastfm.models

import kotlinx.serialization.Serializable

@Serializable
data class RecentTrackAttr(
    val nowplaying: String? = null
) {
    companion object
}
