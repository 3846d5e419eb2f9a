/*
 * Persists a token, a user JSON string and a premium flag in one private preferences file. Writing
 * null for the token or user deletes that key rather than storing null. Token and user writes then
 * call backup(); premium writes skip it.
 */
package com.alvinex.muzo.muzo

import android.app.backup.BackupManager
import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Android implementation of [MuzoStore] backed by SharedPreferences. Token and
 * user changes are reported to `android.app.backup.BackupManager`.
 */
class AndroidMuzoStore(private val context: Context) : MuzoStore {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("carmen_muzo", Context.MODE_PRIVATE)

    override fun readToken(): String? = prefs.getString(KEY_TOKEN, null)

    override fun writeToken(token: String?) {
        // The ktx edit block applies asynchronously by default, so backup() may run before the
        // value reaches disk.
        prefs.edit {
            if (token == null) remove(KEY_TOKEN) else putString(KEY_TOKEN, token)
        }
        backup()
    }

    override fun readUser(): String? = prefs.getString(KEY_USER, null)

    override fun writeUser(json: String?) {
        prefs.edit {
            if (json == null) remove(KEY_USER) else putString(KEY_USER, json)
        }
        backup()
    }

    /**
     * Returns false until a premium flag has been written.
     */
    override fun readPremium(): Boolean = prefs.getBoolean(KEY_IS_PREMIUM, false)

    override fun writePremium(isPremium: Boolean) {
        prefs.edit { putBoolean(KEY_IS_PREMIUM, isPremium) }
    }

    /**
     * Any Throwable is caught, so a failed notice never undoes or fails a write that already
     * applied.
     */
    private fun backup() {
        try {
            BackupManager.dataChanged(context.packageName)
        } catch (_: Throwable) {
            // Failures to notify the backup service are ignored.
        }
    }

    private companion object {
        const val KEY_TOKEN = "jwt"
        const val KEY_USER = "user"
        const val KEY_IS_PREMIUM = "is_premium"
    }
}
