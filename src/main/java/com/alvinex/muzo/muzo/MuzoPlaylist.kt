/*
 * Models a playlist for kotlinx serialization, giving every property a default so decoding still
 * works when keys are missing.
 */
package com.alvinex.muzo.muzo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * songCount is stored as its own field and is not computed from songs.
 */
@Serializable
data class MuzoPlaylist(
  val id: Long = 0,
  val name: String = "",
  val description: String? = null,
  val cover: String? = null,
  @SerialName("created_at") val createdAt: String? = null,
  @SerialName("song_count") val songCount: Int = 0,
  val songs: List<MuzoSong> = emptyList(),
)
