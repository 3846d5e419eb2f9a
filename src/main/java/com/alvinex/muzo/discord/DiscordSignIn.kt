package com.alvinex.muzo.discord

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import unnamed.AppLog
import unnamed.AppSettings

/** Redirect URIs of Discord sign-in, as the callback activity receives them; the last one is replayed. */
object DiscordCallbackBus {
    val events = MutableSharedFlow<Uri>(replay = 1)
}

/** Discord sign-in: exchanges the redirect's code for an access token and keeps it in the settings. */
class DiscordRepository(private val settings: AppSettings, private val http: OkHttpClient) {
    suspend fun exchangeCode(code: String, redirectUri: String): String = withContext(Dispatchers.IO) {
        val form = FormBody.Builder()
            .add("grant_type", "authorization_code")
            .add("code", code)
            .add("redirect_uri", redirectUri)
            .build()
        val request = Request.Builder().url("${settings.discordApiUrl.value.trimEnd('/')}/oauth2/token").post(form).build()
        http.newCall(request).execute().use { response ->
            val body = response.body.string()
            check(response.isSuccessful) { "token exchange failed: HTTP ${response.code} $body" }
            (Json.parseToJsonElement(body) as JsonObject)["access_token"]!!.jsonPrimitive.content
        }
    }

    fun storeToken(token: String) = settings.discordToken.set(token)
}

/**
 * Takes the code from a sign-in redirect and stores the token it is exchanged for. A redirect
 * carrying an error, or no code, is logged and changes nothing.
 */
suspend fun exchangeDiscordCode(repo: DiscordRepository, uri: Uri) {
    val error = uri.getQueryParameter("error")
    val code = uri.getQueryParameter("code")
    if (error != null || code.isNullOrBlank()) {
        AppLog.log(TAG, "sign-in not completed: ${error ?: "no code"}", true)
        return
    }
    runCatching { repo.exchangeCode(code, uri.buildUpon().clearQuery().build().toString()) }
        .onSuccess {
            repo.storeToken(it)
            AppLog.log(TAG, "signed in", false)
        }
        .onFailure { AppLog.log(TAG, "sign-in failed: ${AppLog.describe(it)}", true) }
}

private const val TAG = "discord"
