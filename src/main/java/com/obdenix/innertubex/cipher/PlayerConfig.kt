/*
 * Serializable player record keyed by playerHash; schemaVersion defaults to 0 and the nested
 * NTransformConfig to null when absent from input.
 */
package com.obdenix.innertubex.cipher

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.obdenix.innertubex.cipher.GitHubPlayerConfigClient.PlayerConfig")
internal data class PlayerConfig(
    val schemaVersion: Int = 0,
    val playerHash: String,
    val nTransform: NTransformConfig? = null,
)
