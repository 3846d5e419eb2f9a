package stubs

import java.net.URLDecoder
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Stand-in for Discord: the OAuth token exchange (a plain sign-in stand-in: each authorization code
 * is taken once and gets a new access token) and the presence endpoint, which records the current
 * activity of each token so a run can read what shows.
 */
class DiscordStub : StubServer() {
    val tokens = mutableSetOf<String>()
    private val usedCodes = mutableSetOf<String>()
    private val activities = mutableMapOf<String, JsonObject>()

    fun activity(token: String) = synchronized(this) { activities[token] }

    override fun handle(request: Request): Reply = when ("${request.method} ${request.path}") {
        "POST /oauth2/token" -> {
            val form = request.body.decodeToString().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val code = form["code"]
            if (form["grant_type"] != "authorization_code" || code.isNullOrBlank() || !usedCodes.add(code)) {
                error(400, "invalid_grant")
            } else {
                val token = "dt-" + UUID.randomUUID()
                tokens += token
                json(200, obj("access_token" to token, "token_type" to "Bearer", "expires_in" to 604800, "scope" to "identify activities.write"))
            }
        }
        "PUT /presence" -> withToken(request) {
            activities[it] = Json.parseToJsonElement(request.body.decodeToString()) as JsonObject
            Reply(204, "text/plain", ByteArray(0))
        }
        "DELETE /presence" -> withToken(request) {
            activities.remove(it)
            Reply(204, "text/plain", ByteArray(0))
        }
        else -> error(404, "No route")
    }

    private fun withToken(request: Request, action: (String) -> Reply): Reply {
        val token = request.bearer?.takeIf { it in tokens } ?: return error(401, "401: Unauthorized")
        return action(token)
    }
}
