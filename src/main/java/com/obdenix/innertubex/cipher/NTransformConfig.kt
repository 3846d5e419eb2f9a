/*
 * Serializable record of a transform type and preprocessed player text; the encoding field may be
 * absent from input, defaulting to null.
 */
package com.obdenix.innertubex.cipher

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.obdenix.innertubex.cipher.GitHubPlayerConfigClient.NTransformConfig")
internal data class NTransformConfig(
    val type: String,
    val preprocessedPlayerEncoding: String? = null,
    val preprocessedPlayer: String,
)
