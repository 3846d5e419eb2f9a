/*
 * HTTP failure carrying a status and server text; when the text is blank, status 500 gives the
 * message "MUZO HTTP 500".
 */
package com.alvinex.muzo.muzo

// ─── Exception ──────────────────────────────────────────────────────────────────

class MuzoException(
    val status: Int,
    val serverMessage: String,
) : Exception(serverMessage.ifBlank { "MUZO HTTP $status" }) {
    fun isUnauthorized() = status == 401
}
