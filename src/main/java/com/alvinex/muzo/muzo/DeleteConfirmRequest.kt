/*
 * Holds an email and otp, both required and without defaults, as a kotlinx-serializable value.
 */
package com.alvinex.muzo.muzo

import kotlinx.serialization.Serializable

@Serializable
data class DeleteConfirmRequest(
    val email: String,
    val otp: String
)
