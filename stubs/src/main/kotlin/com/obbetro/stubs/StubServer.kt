// Stand-in for the app's real backend, used for development and tests.
// Starts the JDK HttpServer on 127.0.0.1, dispatches requests through the Router, and answers
// the infrastructure reads (config, version, app update, changes, stream, push devices).
//
// What is NOT rebuilt here: Google's token check (a `stand-in:<email>:<Display Name>`
// credential is accepted instead), push delivery (fcm is null, nothing is sent), mail (messages
// land in the dev outbox at GET /api/dev/mail), and the families that answer
// 501 {"error":"Not in the stand-in yet"}: every /api path without a route below.
package com.obbetro.stubs

import com.obbetro.shared.J
import com.obbetro.shared.long_
import com.obbetro.shared.s
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

const val VERSION = "2.0.69"
const val VERSION_CODE = 20069L

/** Capabilities the stand-in announces: the road trips and travel log (travelogue_v2). */
val CAPS: List<String> = listOf("travelogue_v2")

class StubServer private constructor(
    private val http: HttpServer,
    val store: Store,
    private val hub: Hub,
    private val pool: ExecutorService,
    private val router: Router,
) {
    val port: Int get() = http.address.port
    val base: String get() = "http://127.0.0.1:$port"

    /** Open event streams. */
    val streams: Int get() = hub.count

    /** Adds a password account with its own household (what `--seed` does). */
    fun seed(email: String, password: String, name: String): Long = synchronized(store) {
        val id = store.seedUser(email, password, name)
        store.flush()
        id
    }

    fun stop() {
        hub.closeAll()
        http.stop(0)
        pool.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        val method = ex.requestMethod.uppercase()
        val path = ex.requestURI.path.trimEnd('/').ifEmpty { "/" }
        try {
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val parsed = if (text.isBlank()) null else runCatching { J.parse(text) }.getOrElse { fail(400, "That request was not valid JSON") }
            @Suppress("UNCHECKED_CAST")
            val body = (parsed as? MutableMap<String, Any?>) ?: J.obj()
            val req = Req(method, path, query(ex.requestURI.rawQuery), body, ex.requestHeaders, store)
            req.ex = ex
            val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            synchronized(store) { req.user = store.userForToken(bearer) }
            if (method == "GET" && path == "/api/stream") {
                val uid = long_(req.me["id"])!!
                hub.serve(ex, uid)
                return
            }
            val (route, params) = router.match(method, path)
                ?: if (path.startsWith("/api/")) fail(501, "Not in the stand-in yet") else fail(404, "Not found")
            req.params.putAll(params)
            if (route.auth && req.user == null) fail(401, "Sign in first")
            // A write carrying a client_id (or Idempotency-Key) is answered once; a replay gets
            // the first answer again and changes nothing.
            val idem = if (method == "GET") null else ex.requestHeaders.getFirst("Idempotency-Key") ?: s(body["client_id"])
            val key = idem?.takeIf { it.isNotBlank() }?.let { "${req.user?.get("id")} $method $path $it" }
            val result = synchronized(store) {
                key?.let { store.reply(it) }?.let { return send(ex, it.first, it.second) }
                try { route.h(req) } finally { store.flush() }
            }
            // The handler wrote its own (non-JSON) answer.
            if (result === Streamed) return
            val status = if (result is Reply) result.status else 200
            val out = if (result is Reply) result.body else result ?: J.obj("ok" to true)
            if (key != null && status in 200..299) synchronized(store) { store.remember(key, status, out) }
            send(ex, status, out)
        } catch (e: HttpFail) {
            send(ex, e.status, J.obj("error" to e.message).apply { putAll(e.extra) })
        } catch (e: Exception) {
            send(ex, 500, J.obj("error" to "Server error: ${e.message ?: e.javaClass.simpleName}"))
        }
    }

    private fun send(ex: HttpExchange, status: Int, body: Any?) {
        try {
            val bytes = if (body == null) ByteArray(0) else J.str(body).toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        } catch (_: Exception) {
        } finally {
            runCatching { ex.close() }
        }
    }

    private fun query(raw: String?): Map<String, String> =
        raw?.split('&')?.filter { it.isNotEmpty() }?.associate {
            val k = it.substringBefore('=')
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        } ?: emptyMap()

    companion object {
        /**
         * Starts a stand-in on 127.0.0.1:[port] (0 picks a free port). [pingMs] spaces the
         * stream's ping events; [dataFile], when given, is loaded at start and rewritten after
         * each write (otherwise everything lives in memory only).
         */
        fun start(port: Int = 0, pingMs: Long = 25_000, dataFile: File? = null): StubServer {
            val store = Store(dataFile)
            val hub = Hub(pingMs)
            store.publish = { c, aud -> hub.publish(c, aud) }
            val router = Router().apply {
                infraRoutes()
                authRoutes()
                listRoutes()
                itemRoutes()
                extraRoutes()
                searchRoutes()
                accountRoutes()
                peopleRoutes()
                crewRoutes()
                decideRoutes()
                roadRoutes()
                shopRoutes()
                vaultRoutes()
            }
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 64)
            val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
            http.executor = pool
            val server = StubServer(http, store, hub, pool, router)
            http.createContext("/") { server.handle(it) }
            http.start()
            return server
        }
    }
}

/** Config, version, update check, change paging, push devices and actions, and the dev mail outbox. */
fun Router.infraRoutes() {
    get("/api/config", auth = false) { J.obj("capabilities" to CAPS.toMutableList(), "fcm" to null) }
    get("/api/version", auth = false) { J.obj("v" to VERSION) }
    // The newest build a developer published (/api/dev/release), else the running version.
    get("/api/app/latest", auth = false) { r ->
        val out = J.obj("platform" to (r.query["platform"] ?: "android"), "flavor" to (r.query["flavor"] ?: "sideload"),
            "version" to VERSION, "code" to VERSION_CODE, "notes" to "", "url" to null, "sha256" to null,
            "min_supported" to 0L, "size" to null)
        r.store.t("releases").all().maxByOrNull { long_(it["code"]) ?: 0L }?.let { rel ->
            for (k in listOf("version", "code", "notes", "url", "sha256", "min_supported", "size")) if (rel.containsKey(k)) out[k] = rel[k]
        }
        out
    }
    // There is no build server: a developer publishes a release's details here, as a build would.
    post("/api/dev/release", auth = false) { r ->
        val rel = r.store.t("releases").insert(r.body.filterKeys { it in setOf("version", "code", "notes", "url", "sha256", "min_supported", "size") })
        J.obj("ok" to true, "release" to rel)
    }
    get("/api/changes") { r ->
        val since = r.query["since"]?.toLongOrNull() ?: 0L
        val limit = (r.query["limit"]?.toIntOrNull() ?: 500).coerceIn(1, 1000)
        r.store.changesFor(r.uid, since, limit)
    }
    post("/api/push/device") { r ->
        val token = r.str("token") ?: fail(400, "A device token is needed")
        val s = r.store
        val row = s.devices.all { it["token"] == token }.firstOrNull() ?: s.devices.create(r.uid, null, J.obj("token" to token))
        row.putAll(J.obj("user_id" to r.uid, "platform" to r.str("platform"), "env" to r.str("env"),
            "app_version" to r.str("app_version"), "updated_at" to s.isoNow()))
        s.touched()
        // No push service stands behind this, so the device is stored but never "configured".
        J.obj("ok" to true, "configured" to false)
    }
    delete("/api/push/device") { r ->
        val token = r.str("token")
        r.store.devices.all { it["token"] == token && long_(it["user_id"]) == r.uid }.forEach { r.store.devices.rows.remove(long_(it["id"])) }
        r.store.touched()
        J.obj("ok" to true)
    }
    post("/api/push/test") { r ->
        J.obj("devices" to r.store.devices.all { long_(it["user_id"]) == r.uid }.size.toLong(), "sent" to 0L, "failed" to 0L)
    }
    // A push's action (Done, Snooze 10 Min, +3 Days), run as the app's own item routes run it. No push is sent here, so
    // no token is signed: `t` names its item as `item:<id>`, and the caller's session must be able to write that item.
    post("/api/push/action") { r ->
        val id = r.str("t")?.takeIf { it.startsWith("item:") }?.substring(5)?.toLongOrNull() ?: fail(400, "That action has expired")
        val (method, path, body) = when (r.str("action")) {
            "done" -> Triple("PATCH", "/api/items/$id", J.obj("checked" to true))
            "snooze" -> Triple("POST", "/api/items/$id/snooze", J.obj("minutes" to 10L))
            "extend3" -> Triple("POST", "/api/items/$id/extend", J.obj("days" to 3L))
            else -> fail(400, "Unknown action")
        }
        val (route, params) = match(method, path)!!
        route.h(Req(method, path, emptyMap(), body, r.headers, r.store).also { it.params.putAll(params); it.user = r.user })
    }
    // The dev outbox: there is no mail service, so reset links and invitations are kept here for
    // developers and tests to read. Unauthenticated on purpose (the reader is signed out).
    get("/api/dev/mail", auth = false) { r ->
        val to = r.query["to"]?.lowercase()
        J.obj("mail" to r.store.mail.all { to == null || it["to"] == to }.map { Store.pub(it) }.toMutableList())
    }
}

/** `main [port] [--port N] [--seed email:password:Display Name]… [--data file.json] [--ping ms]` */
fun main(args: Array<String>) {
    var port = 8787
    var data: File? = null
    var ping = 25_000L
    val seeds = ArrayList<String>()
    var i = 0
    while (i < args.size) {
        when (val a = args[i]) {
            "--port" -> port = args[++i].toInt()
            "--seed" -> seeds += args[++i]
            "--data" -> data = File(args[++i])
            "--ping" -> ping = args[++i].toLong()
            else -> a.toIntOrNull()?.let { port = it } ?: error("Unknown option $a")
        }
        i++
    }
    val server = StubServer.start(port, ping, data)
    for (sd in seeds) {
        val parts = sd.split(':', limit = 3)
        require(parts.size == 3) { "--seed wants email:password:Display Name" }
        val exists = synchronized(server.store) { server.store.users.all { it["email"] == parts[0].lowercase() }.isNotEmpty() }
        if (!exists) server.seed(parts[0], parts[1], parts[2])
    }
    println(server.base)
    Thread.currentThread().join()
}
