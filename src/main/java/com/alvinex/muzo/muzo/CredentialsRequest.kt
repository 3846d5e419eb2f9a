/*
 * Serializable request body that pairs an email with a password, both required.
 */
package com.alvinex.muzo.muzo

import kotlinx.serialization.Serializable

@Serializable
data class CredentialsRequest(val email: String, val password: String)
