package com.alvinex.muzo.muzo

/**
 * Key-value persistence for the session token, the user JSON and the premium flag.
 */
interface MuzoStore {
    fun readToken(): String?
    fun writeToken(token: String?)

    fun readUser(): String?
    fun writeUser(json: String?)

    /**
     * Non-nullable, so implementations must supply a value when nothing was written.
     */
    fun readPremium(): Boolean
    fun writePremium(isPremium: Boolean)
}
