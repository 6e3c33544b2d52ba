package com.obbetro.app.data

import com.obbetro.app.BuildConfig
import com.obbetro.shared.Answer
import com.obbetro.shared.J
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** HTTP client of the app: shared headers, timeouts and JSON helpers. */
class Api(private val session: Session) {
    val base = System.getProperty("obbetro.base") ?: BuildConfig.BASE
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS).build()
    /**
     * A read timeout of 0 disables it for long-lived streams. newBuilder keeps the other timeouts
     * and shares the connection pool.
     */
    val streamHttp: OkHttpClient = http.newBuilder().readTimeout(0, TimeUnit.SECONDS).build()

    // The unlocked passcode's token, attached to every request while it is set.
    var lockToken: () -> String? = { null }

    private val json = "application/json; charset=utf-8".toMediaType()

    fun headers(b: Request.Builder, idem: String? = null): Request.Builder {
        b.header("X-ObbeTro-App", "android")
        b.header("X-ObbeTro-Device", session.deviceName)
        b.header("X-ObbeTro-Version", "2.0.69")
        b.header("X-Requested-With", "fetch")
        b.header("Accept", "application/json")
        // Read on every request, so signing in or out applies to the next call.
        session.token?.let { b.header("Authorization", "Bearer $it") }
        // Read per request, so locking or unlocking applies without rebuilding the client.
        lockToken()?.let { b.header("X-Lock-Token", it) }
        if (idem != null) b.header("Idempotency-Key", idem)
        return b
    }

    /** Raw request: status + parsed body map (never throws on HTTP errors). */
    suspend fun call(method: String, path: String, body: Any? = null, idem: String? = null): Answer =
        callWith(method, path, body, emptyMap(), idem)

    /** Raw request with extra headers. */
    suspend fun callWith(
        method: String, path: String, body: Any?,
        extra: Map<String, String>, idem: String? = null,
    ): Answer = withContext(Dispatchers.IO) {
        // Absolute URLs, https included, skip the base.
        val url = if (path.startsWith("http")) path else "$base$path"
        // OkHttp rejects a body on GET and HEAD. Every other method sends JSON, "{}" when body is
        // null.
        val reqBody = if (method != "GET" && method != "HEAD") J.str(body ?: J.obj()).toRequestBody(json) else null
        val b = headers(Request.Builder().url(url), idem)
        // Applied after the shared headers, so a same-named extra header replaces the default.
        for ((k, v) in extra) b.header(k, v)
        val req = b.method(method, reqBody).build()
        // execute() blocks, hence the IO dispatcher. Network failures still throw IOException;
        // only HTTP statuses come back as an Answer.
        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string()
            // An empty or non-JSON body leaves the data null rather than throwing.
            val parsed = runCatching { J.parse(text) }.getOrNull()
            // A non-object body is wrapped under "data".
            @Suppress("UNCHECKED_CAST")
            val map = (parsed as? MutableMap<String, Any?>) ?: parsed?.let { J.obj("data" to it) }
            Answer(resp.code, map)
        }
    }

    /** GET returning the raw answer. */
    suspend fun get(path: String): Answer = call("GET", path)

    /** Request returning the parsed body, or throwing HttpError when the answer is not ok. */
    suspend fun ok(method: String, path: String, body: Any? = null): MutableMap<String, Any?> {
        val a = call(method, path, body)
        // Uses the server's "error" text, else e.g. "Error 404".
        if (!a.ok) throw HttpError(a.status, a.data?.get("error")?.toString() ?: "Error ${a.status}")
        return a.data ?: J.obj()
    }

    /**
     * Extends IOException, so callers catching network errors also catch HTTP failures.
     */
    class HttpError(val status: Int, val error: String) : IOException(error)
}
