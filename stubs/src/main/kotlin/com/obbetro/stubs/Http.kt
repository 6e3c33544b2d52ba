// Stand-in for the app's real backend, used for development and tests.
// Routing with path templates, the request view handlers get, the {"error": …} envelope,
// and the server-sent-events hub behind /api/stream.
package com.obbetro.stubs

import com.obbetro.shared.J
import com.obbetro.shared.long_
import com.obbetro.shared.s
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Ends a request with `{"error": message}` (plus [extra] keys) and [status]. */
class HttpFail(val status: Int, message: String, val extra: Map<String, Any?> = emptyMap()) : RuntimeException(message)

fun fail(status: Int, message: String, vararg extra: Pair<String, Any?>): Nothing =
    throw HttpFail(status, message, mapOf(*extra))

/** A reply with a status other than 200. */
class Reply(val status: Int, val body: Any?)

/** Marks a request whose response the handler wrote itself (the event stream). */
object Streamed

/** What a handler sees of one request. */
class Req(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val body: Row,
    val headers: Headers,
    val store: Store,
) {
    val params = HashMap<String, String>()
    var user: Row? = null
    var ex: HttpExchange? = null

    val me: Row get() = user ?: fail(401, "Sign in first")
    val uid: Long get() = long_(me["id"])!!

    /** A numeric path parameter; anything else is a 404. */
    fun id(name: String = "id"): Long = params[name]?.toLongOrNull() ?: fail(404, "Not found")

    /** A trimmed string from the body, null when absent or blank. */
    fun str(k: String): String? = s(body[k])?.trim()?.ifEmpty { null }
}

class Route(val method: String, val parts: List<String>, val auth: Boolean, val h: (Req) -> Any?) {
    val literals = parts.count { !it.startsWith("{") }

    fun match(segs: List<String>): Map<String, String>? {
        if (segs.size != parts.size) return null
        val out = HashMap<String, String>()
        for (i in parts.indices) {
            val p = parts[i]
            if (p.startsWith("{")) out[p.substring(1, p.length - 1)] = segs[i]
            else if (p != segs[i]) return null
        }
        return out
    }
}

/** Path templates such as `/api/lists/{id}/items`; the most literal match wins. */
class Router {
    val routes = ArrayList<Route>()

    fun add(method: String, path: String, auth: Boolean = true, h: (Req) -> Any?) {
        routes += Route(method, split(path), auth, h)
    }
    fun get(path: String, auth: Boolean = true, h: (Req) -> Any?) = add("GET", path, auth, h)
    fun post(path: String, auth: Boolean = true, h: (Req) -> Any?) = add("POST", path, auth, h)
    fun put(path: String, auth: Boolean = true, h: (Req) -> Any?) = add("PUT", path, auth, h)
    fun patch(path: String, auth: Boolean = true, h: (Req) -> Any?) = add("PATCH", path, auth, h)
    fun delete(path: String, auth: Boolean = true, h: (Req) -> Any?) = add("DELETE", path, auth, h)

    fun match(method: String, path: String): Pair<Route, Map<String, String>>? {
        val segs = split(path)
        return routes.filter { it.method == method }
            .mapNotNull { r -> r.match(segs)?.let { r to it } }
            .maxByOrNull { it.first.literals }
    }

    private fun split(p: String) = p.trim('/').split('/')
}

/**
 * Holds `/api/stream` responses open: each subscriber gets the `change` events its user may see,
 * and a `ping` event when nothing else was sent for [pingMs].
 */
class Hub(private val pingMs: Long) {
    private class Sub(val uid: Long, val q: LinkedBlockingQueue<String> = LinkedBlockingQueue())
    private val subs = CopyOnWriteArrayList<Sub>()

    val count: Int get() = subs.size

    fun publish(change: Row, audience: Set<Long>) {
        val frame = "event: change\ndata: ${J.str(J.obj("seq" to change["seq"], "event" to change["event"], "data" to change["data"]))}\n\n"
        for (s in subs) if (s.uid in audience) s.q.offer(frame)
    }

    /** Serves one subscriber until the client goes away or the server stops. */
    fun serve(ex: HttpExchange, uid: Long) {
        val sub = Sub(uid)
        subs += sub
        try {
            ex.responseHeaders.add("Content-Type", "text/event-stream")
            ex.responseHeaders.add("Cache-Control", "no-cache")
            ex.sendResponseHeaders(200, 0)
            val out = ex.responseBody
            out.write("event: hello\ndata: {\"user_id\":$uid}\n\n".toByteArray()); out.flush()
            while (true) {
                val f = sub.q.poll(pingMs, TimeUnit.MILLISECONDS) ?: "event: ping\ndata: {}\n\n"
                if (f == CLOSE) break
                out.write(f.toByteArray()); out.flush()
            }
        } catch (_: IOException) {
        } catch (_: InterruptedException) {
        } finally {
            subs -= sub
            runCatching { ex.close() }
        }
    }

    fun closeAll() { for (s in subs) s.q.offer(CLOSE) }

    private companion object { const val CLOSE = "\u0000close" }
}
