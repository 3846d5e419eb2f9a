/*
 * Serializable wrapper that holds a list of SongPayload items under the songs field.
 */
package com.alvinex.muzo.muzo

import kotlinx.serialization.Serializable

@Serializable
data class SongsBody(val songs: List<SongPayload>)
