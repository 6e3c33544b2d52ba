package com.obbetro.shared

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.content.TextContent

/**
 * Shared HTTP client: the headers every request carries, the auth token, the response
 * envelope, token refresh and logout.
 *
 * Errors never carry response bodies — [HttpError] holds the server's short 'error' value only.
 */
class AtClient(
    engine: HttpClientEngine,
    val tokens: TokenStore,
    val app: String,
    val device: String,
    val version: String,
    val base: String = "https://service.example",
    val timeoutMs: Long = 15_000,
    val now: () -> Long = { Offline.now() },
) {
    val http: HttpClient = HttpClient(engine) {
        // Non-2xx responses do not throw, so their status and error body reach the Answer.
        expectSuccess = false  // the body is read whatever the status
        install(HttpTimeout) { requestTimeoutMillis = timeoutMs; connectTimeoutMillis = 10_000 }
    }

    /** Called when a request outside /api/auth/ comes back 401 while a token is stored. */
    var onAuthLost: () -> Unit = {}

    /**
     * One round trip. Network failures propagate to the caller.
     */
    suspend fun call(method: String, path: String, body: Any? = null,
                     idem: String? = null, extra: Map<String, String> = emptyMap()): Answer {
        val target = if (path.startsWith("http")) path else base + path
        val res = http.request {
            url(target)
            this.method = HttpMethod.parse(method)
            header("X-ObbeTro-App", app)
            header("X-ObbeTro-Device", device)
            header("X-ObbeTro-Version", version)
            header("X-Requested-With", "fetch")
            header(HttpHeaders.Accept, "application/json")
            tokens.token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            if (idem != null) header("Idempotency-Key", idem)
            for ((k, v) in extra) header(k, v)
            // GET and HEAD carry no body; other methods send {} when body is null.
            if (method != "GET" && method != "HEAD") {
                // The body goes out as pre-serialized JSON text.
                setBody(TextContent(J.str(body ?: J.obj()), ContentType.Application.Json))
            }
        }
        val text = res.bodyAsText()
        // A body that is not JSON, such as an empty or HTML page, gives null data instead of an
        // exception.
        val parsed = try { J.parse(text) } catch (e: Throwable) { null }
        // A JSON value that is not an object, such as an array, is wrapped as {"data": value}, so
        // data is always a map or null.
        val data = (parsed as? MutableMap<String, Any?>) ?: parsed?.let { J.obj("data" to it) }
        val ans = Answer(res.status.value, data)
        // Auth routes are excluded so a failed sign-in or refresh does not report a lost session,
        // and without a stored token there is nothing to lose.
        if (ans.status == 401 && tokens.token != null && !path.startsWith("/api/auth/")) onAuthLost()
        return ans
    }

    /** Unwraps the envelope: throws [HttpError] unless the answer is ok, returns its data otherwise. */
    suspend fun ok(method: String, path: String, body: Any? = null, idem: String? = null): MutableMap<String, Any?> {
        val ans = call(method, path, body, idem)
        if (!ans.ok) throw HttpError(ans.status, ans.data?.get("error")?.toString() ?: "Error ${ans.status}")
        return ans.data ?: J.obj()
    }

    /** Stores the session fields of an auth answer. The cursor is only set while none is stored. */
    fun accept(d: Map<String, Any?>) {
        s(d["token"])?.let { tokens.token = it }
        s(d["csrf"])?.let { tokens.csrf = it }
        val exp = d["expires_at"]
        (long(exp) ?: Offline.parseIsoMs(s(exp)))?.let { tokens.expiresAtMs = it }
        o(d["user"])?.let { tokens.userJson = J.str(it) }
        // An existing sync position is never rewound by a later sign-in; only a stored 0 is
        // replaced.
        long(d["cursor"])?.let { c -> if (tokens.cursor == 0L) tokens.cursor = c }
    }

    /** Posts [body] to [route] and stores the returned session. */
    @Throws(HttpError::class)
    suspend fun signIn(route: String, body: Map<String, Any?>): AuthAnswer {
        val d = ok("POST", route, body)
        // Checked before accept() so nothing is stored from a session-less answer.
        if (d["token"] == null) throw HttpError(500, "the server did not hand out an app session")
        accept(d)
        return Models.decode(AuthAnswer.serializer(), d)
    }

    /** When the token expires within [windowMs], fetches a new one, then revokes the old one
     *  best-effort before storing the new session. */
    suspend fun refreshIfNeeded(windowMs: Long = 7L * 24 * 60 * 60 * 1000): Boolean {
        val exp = tokens.expiresAtMs ?: return false
        val old = tokens.token ?: return false
        // The default window is 604,800,000 ms (7 days); a token expiring within it is renewed.
        if (exp - now() > windowMs) return false
        val d = ok("POST", "/api/auth/token", J.obj("app" to app, "device" to device))
        // Without a new token the old session stays in place.
        val token = s(d["token"]) ?: return false
        // A failed revoke is ignored; the new token is stored regardless.
        try {
            call("POST", "/api/auth/logout", J.obj(),
                extra = mapOf(HttpHeaders.Authorization to "Bearer $old"))
        } catch (e: Throwable) { }
        // The revoke call above still sent the stored old token; the new one is stored only
        // afterwards, so it is never the one revoked.
        tokens.token = token
        s(d["csrf"])?.let { tokens.csrf = it }
        (long(d["expires_at"]) ?: Offline.parseIsoMs(s(d["expires_at"])))?.let { tokens.expiresAtMs = it }
        return true
    }

    /** The server logout is best-effort; the local tokens are always cleared. */
    suspend fun logout() {
        // The server call runs before clearing so it still carries the token.
        try { call("POST", "/api/auth/logout", J.obj()) } catch (e: Throwable) {}
        tokens.clear()
    }

    suspend fun me(): Me = Models.decode(Me.serializer(), ok("GET", "/api/me"))
    suspend fun changes(since: Long, limit: Int = 500): ChangesPage =
        Models.decode(ChangesPage.serializer(), ok("GET", "/api/changes?since=$since&limit=$limit"))
    suspend fun appLatest(platform: String, flavor: String): AppLatest =
        Models.decode(AppLatest.serializer(), ok("GET", "/api/app/latest?platform=$platform&flavor=$flavor"))

    /** Registers this device for push delivery. */
    suspend fun registerPush(platform: String, token: String, env: String, appVersion: String = version): PushDeviceAnswer {
        val d = ok("POST", "/api/push/device", J.obj(
            "platform" to platform, "token" to token, "env" to env, "app_version" to appVersion))
        return Models.decode(PushDeviceAnswer.serializer(), d)
    }

    /** Removes the push registration for [token]. */
    suspend fun unregisterPush(token: String): Boolean =
        truthy(ok("DELETE", "/api/push/device", J.obj("token" to token))["ok"])

    class HttpError(val status: Int, val error: String) : Exception(error)
}
