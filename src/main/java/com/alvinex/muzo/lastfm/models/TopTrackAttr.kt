/*
 * Serializable holder for a top track's optional rank, kept as text.
 */
package com.alvinex.muzo.lastfm.models

import kotlinx.serialization.Serializable

/**
 * Rank defaults to null, so decoding succeeds when the field is absent.
 */
@Serializable
data class TopTrackAttr(val rank: String? = null)
