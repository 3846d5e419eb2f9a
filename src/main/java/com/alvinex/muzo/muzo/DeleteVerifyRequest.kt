/*
 * Serializable body bundling the email, password and otp strings, all required.
 */
package com.alvinex.muzo.muzo

import kotlinx.serialization.Serializable

@Serializable
data class DeleteVerifyRequest(
    val email: String,
    val password: String,
    val otp: String,
)
