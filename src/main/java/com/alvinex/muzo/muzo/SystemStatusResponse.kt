/*
 * Serializable system status record whose defaults let decoding succeed when fields are missing.
 */
package com.alvinex.muzo.muzo

import kotlinx.serialization.Serializable

/**
 * A missing field decodes as online, not in maintenance, with no reason or database, zero uptime
 * and an empty timestamp.
 */
@Serializable
data class SystemStatusResponse(
    val online: Boolean = true,
    val isMaintenance: Boolean = false,
    val maintenanceReason: String? = null,
    val database: DatabaseInfo? = null,
    val uptime: Double = 0.0,
    val timestamp: String = ""
)
