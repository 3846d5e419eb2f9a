package com.alvinex.muzo.muzo

import kotlinx.serialization.Serializable

/** Reply to a bulk import: how many entries the server added. */
@Serializable
data class BulkResult(
    val message: String = "",
    val added: Int = 0,
)
