package com.alvinex.muzo.muzo

import kotlinx.serialization.Serializable

/**
 * Database/cluster info.
 */
@Serializable
data class DatabaseInfo(
    val currentIndex: Int = 0,
    val name: String = "",
    val totalClusters: Int = 0,
    val lastMigrationAt: String? = null,
    val lastMigrationStatus: String? = null,
    val nextRotationDate: String? = null
)
