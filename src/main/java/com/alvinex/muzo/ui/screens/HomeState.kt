package com.alvinex.muzo.ui.screens

import com.alvinex.muzo.yt.Shelf
import com.alvinex.muzo.yt.Song
import com.alvinex.muzo.yt.YtItem
import kotlinx.serialization.Serializable

/**
 * Everything the Home screen renders. Serializable so a rendered state can be stored and restored.
 */
@Serializable
data class HomeState(
    val loading: Boolean = true,
    /** Curated "For You" picks. */
    val curatedForYou: List<Song> = emptyList(),
    /** YouTube Music quick picks (may be empty). */
    val ytmQuickPicks: List<YtItem> = emptyList(),
    val ytmQuickPicksTitle: String = "Speed dial",
    /** "Made for you" songs. */
    val madeForYou: List<Song> = emptyList(),
    val recent: List<Song> = emptyList(),
    val shelves: List<Shelf> = emptyList(),
    val failed: Boolean = false,
)
