package com.obbetro.app.data

import android.util.Log
import com.obbetro.shared.ChangesPage
import com.obbetro.shared.CursorStore
import com.obbetro.shared.Dropped
import com.obbetro.shared.FlushResult
import com.obbetro.shared.Flusher
import com.obbetro.shared.J
import com.obbetro.shared.Models
import com.obbetro.shared.Offline as SharedOffline
import com.obbetro.shared.Puller
import com.obbetro.shared.WhenParser
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.truthy
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The cache-then-network data layer: reads serve the per-(user, path) cached copy or the
 * server's answer, with the device's pending writes overlaid. Writes are stamped with a
 * client id and enqueued to the offline outbox when they can't or shouldn't go straight to
 * the server; [sync] drains the outbox FIFO. [catchUp] pulls other devices' changes.
 */
class Repo(
    private val api: Api,
    internal val dao: StoreDao,
    private val uid: () -> Long?,
    private val tz: () -> String,
) {

    val waiting = MutableStateFlow(0)
    val online = MutableStateFlow(true)

    // Ops the server refused during [sync]; every drain appends what it dropped.
    val dropped = MutableStateFlow<List<Dropped>>(emptyList())
    val syncing = MutableStateFlow(false)
    val lastSync = MutableStateFlow(0L)
    /** True when the last drain stopped because of an auth failure. */
    val authStuck = MutableStateFlow(false)
    /** Bumped when a catch-up applies foreign changes, so an open screen reloads. */
    val changed = MutableStateFlow(0)

    private val syncLock = Mutex() // one drain at a time

    /**
     * For example "/api/lists/-3" and "/api/lists/5/crew/jobs/2" match; "/api/lists/5/items" does
     * not.
     */
    private val FAST_GET = Regex("^/api/(lists(/-?\\d+)?|today|saved|lists/\\d+/crew(/jobs/\\d+)?)$")
    /**
     * For example "/api/lists/-3/items" and "/api/lists/-3" match; "/api/lists/3" does not.
     */
    private val TEMP = Regex("/-\\d+(/|$)") // a temp id (path segment starting with -)

    private fun store(u: Long) = RoomOutbox(dao, u)

    private suspend fun cacheGet(u: Long, path: String): Map<String, Any?>? = dao.cache(u, path)?.let { J.parseObj(it.json) }
    private fun today(): String = WhenParser.localParts(tz(), WhenParser.nowMs()).date

    /** Count of this user's queued ops ([waiting] mirrored). */
    suspend fun countWaiting(): Int {
        val u = uid() ?: return 0
        val n = dao.outboxCount(u); waiting.value = n; return n
    }

    /** Drop this user's offline state — cache and queue. */
    suspend fun wipe() { val u = uid() ?: return; dao.clearCache(u); dao.clearOutbox(u); waiting.value = 0; authStuck.value = false }

    /** True while the API holds an unlock token. */
    private fun getUnlocked(): Boolean = api.lockToken() != null

    /** Cached view with pending writes overlaid, without touching the network. */
    suspend fun peek(path: String): Map<String, Any?>? {
        val u = uid() ?: return null
        val base = cacheGet(u, path) ?: return null
        val outbox = store(u)
        // A null overlay means the pending ops don't touch this path, so the cached copy is served
        // as is.
        return SharedOffline.overlay(path, base, outbox.all(), u, outbox.idmap()) ?: base
    }

    /**
     * Cache-then-network GET. A network error falls back to the cached copy — and if nothing has
     * been cached yet to an offline baseline derived from the outbox. A 423 drops the cached copy.
     * A server refusal rethrows [Api.HttpError]. Served copies have pending writes overlaid.
     */
    suspend fun get(path: String): Map<String, Any?> {
        // With no signed-in user there is no cache or outbox, so the call goes straight to the
        // server.
        val u = uid() ?: return api.ok("GET", path)
        val outbox = store(u)
        val ops = outbox.all(); val idmap = outbox.idmap()
        val pathOnly = SharedOffline.pathOnly(path)
        // While ops are outstanding, the fast paths (never archived views) are served locally.
        if (ops.isNotEmpty() && pathOnly.matches(FAST_GET) && !path.contains("archived=1")) {
            // If neither a cached copy nor a baseline exists, this falls through to the network.
            val base = cacheGet(u, path)
                ?: SharedOffline.baseFor(path, ops, today(), tz())
            if (base != null) return SharedOffline.overlay(path, base, ops, u, idmap) ?: base
        }
        return try {
            // Temp ids in the request path are mapped to server ids; the cache row stays keyed by
            // the caller's path.
            val res = api.call("GET", SharedOffline.mapPath(path, idmap))
            // Gateway and origin-down statuses count as network failure, so the offline fallback
            // below serves the cache instead of surfacing an HttpError.
            if (res.status in listOf(502, 503, 504, 520, 521, 522, 523, 524)) throw IOException("origin down")
            // This runs before the !res.ok check, so the stale copy is gone even though the 423 is
            // then thrown.
            if (res.status == 423) dao.delCache(u, path)
            // Api.HttpError is an IOException (catchUp tests for it inside an IOException catch),
            // so the HttpError catch must stay ahead of the IOException one, or server refusals
            // would be answered from the cache.
            if (!res.ok) throw Api.HttpError(res.status, res.data?.get("error")?.toString() ?: "Error ${res.status}")
            online.value = true
            val j = res.data ?: J.obj()
            if (j["lock_on"] == true) {
                // Locked content is never cached; drop any earlier copy.
                dao.delCache(u, path)
            } else if (!getUnlocked()) {
                // Responses received while unlocked are not cached.
                dao.putCache(CacheRow(u, path, J.str(j), System.currentTimeMillis()))
            }
            return SharedOffline.overlay(path, j, ops, u, idmap) ?: j
        } catch (e: Api.HttpError) { throw e } // server refusals propagate unchanged
        catch (e: IOException) {
            online.value = false
            // Network down: serve the cached copy, else a baseline built from the pending ops in
            // the outbox. Refuse only if neither exists.
            val base = cacheGet(u, path) ?: SharedOffline.baseFor(path, ops, today(), tz())
                ?: throw Offline("You're offline and this hasn't been opened on this device yet.")
            return SharedOffline.overlay(path, base, ops, u, idmap) ?: base
        }
    }

    /**
     * A write. Writes that can't be queued go straight to the server. Queueable ones are
     * enqueued when [queue] is set, when ops are already waiting, when offline, or when the path
     * still holds a temp id; otherwise they're stamped and sent, and enqueued on a network
     * failure. A server refusal rethrows [Api.HttpError]. Returns the applied data.
     */
    suspend fun write(
        method: String,
        path: String,
        body: Map<String, Any?>? = null,
        queue: Boolean = false,
        label: String? = null,
    ): Map<String, Any?> {
        val u = uid() ?: return api.ok(method, path, body)
        val queueable = SharedOffline.queueable(method, path, body, u)
        val refsTempRecord = TEMP.containsMatchIn(path)
        // Any op already waiting forces this write into the queue too, so it can't overtake
        // earlier ops. A path holding a temp id can't be sent until the op that creates that
        // record has synced.
        val mustQueue = queueable &&
            (queue || countWaiting() > 0 || !online.value || refsTempRecord)
        if (mustQueue) return enqueue(u, method, path, body, label)
        // On a network failure the same stamped body is enqueued, so a request that may already
        // have reached the server is re-sent with the same client_id.
        val opt = if (queueable) SharedOffline.stampWrite(method, path, body) else body
        return try {
            val clientId = opt?.get("client_id")?.toString()
            val res = api.call(method, path, opt, clientId)
            if (res.status in listOf(502, 503, 504, 520, 521, 522, 523, 524)) throw IOException("origin down")
            if (!res.ok) throw Api.HttpError(res.status, res.data?.get("error")?.toString() ?: "Error ${res.status}")
            online.value = true
            res.data ?: J.obj()
        } catch (e: Api.HttpError) { throw e }
        catch (e: IOException) {
            online.value = false
            // Writes that can't be queued have no offline fallback.
            if (!queueable) throw Offline("You're offline. This needs a connection.")
            enqueue(u, method, path, opt, label)
        }
    }

    /**
     * Build the op → persist it to the outbox (collapsing it into a queued op where possible) →
     * return the optimistic response.
     */
    private suspend fun enqueue(u: Long, method: String, path: String, body: Map<String, Any?>?, label: String?): Map<String, Any?> {
        val outbox = store(u)
        // The three fixed paths are tried even when absent from the path list; ones with no cache
        // row are skipped.
        val cachedPaths = (dao.listPaths(u) + listOf("/api/lists", "/api/today", "/api/saved")).distinct()
        val cached = HashMap<String, Map<String, Any?>>()
        for (p in cachedPaths) cacheGet(u, p)?.let { cached[p] = it }
        val (op, result) = SharedOffline.makeOp(u, method, path, body, { cached[it] },
            { cached.keys.filter { p -> p.startsWith("/api/lists/") } })
        // A human-readable reason shown for the queued op.
        label?.let { op.label = it.take(200) }
        val all = outbox.all(); val idmap = outbox.idmap()
        val collapsed = SharedOffline.addOrCollapse(all, op, idmap)
        // The flag says the op was merged into a queued one, which replaces it; otherwise the op
        // is appended.
        if (collapsed.second) outbox.put(collapsed.first) else outbox.add(op)
        countWaiting(); SyncKick.kick()
        return result
    }

    /**
     * Drains the outbox FIFO, one drain at a time. Returns the [FlushResult] when something was
     * queued, else null.
     */
    suspend fun sync(): FlushResult? {
        syncLock.withLock {
            val u = uid() ?: return null
            // The early returns leave syncing untouched, and withLock still releases the mutex on
            // return.
            if (countWaiting() == 0) return null
            syncing.value = true
            try {
                val res = Flusher.flush(store(u), { op -> api.call(op.method, op.path, op.body, op.body["client_id"]?.toString()) })
                Log.i(
                    "AtSync",
                    "sent ${res.sent}, dropped ${res.dropped.map { "${it.op.method} ${it.op.path} ${it.status} ${it.error}" }}, stopped ${res.stopped}",
                )
                // Appended across drains and never cleared here.
                if (res.dropped.isNotEmpty()) dropped.value = dropped.value + res.dropped
                // Only a network stop marks offline; an auth or other stop leaves online true.
                online.value = res.stopped != "network"
                authStuck.value = res.stopped == "auth"
                // Stamped only when the drain ran to the end with nothing stopping it.
                if (res.stopped == null) lastSync.value = System.currentTimeMillis()
                countWaiting()
                return res
            } finally {
                syncing.value = false
            }
        }
    }

    /**
     * Catch-up pull: drain `GET /api/changes` through the cursor; a refill wipes the cache. Bumps
     * [changed] if anything was applied, so an open screen reloads.
     */
    @Throws(IOException::class)
    suspend fun catchUp(): Boolean {
        val u = uid() ?: return false
        val cursor = CatchUpCursorStore(this, u)
        syncing.value = true
        try {
            val r = Puller.pull(cursor, 0L,
                { since -> Models.decode(ChangesPage.serializer(), api.ok("GET", "/api/changes?since=$since&limit=500")) },
                { dao.clearCache(u) }) // refill: wipe this user's cache
            online.value = true
            // Pulling changes doesn't send local writes, so lastSync moves only when the outbox is
            // empty.
            if (dao.outboxCount(u) == 0) lastSync.value = System.currentTimeMillis()
            if (r.changed) changed.value++
            return r.changed
        } catch (e: IOException) {
            // Only network trouble marks us offline; an HTTP error does not.
            if (e !is Api.HttpError) online.value = false
            throw e
        } finally {
            syncing.value = false
        }
    }

    /** Local search over the per-user cached/overlaid lists and their items — no network, so it
    * works offline, in the same shape as the server's /api/search.
    */
    suspend fun searchLocal(q0: String): Map<String, Any?> {
        val u = uid() ?: return J.obj("lists" to ArrayList<Map<String, Any?>>())
        // An empty query matches every list, since contains("") is always true.
        val q = q0.trim().lowercase()
        val lists = cacheGet(u, "/api/lists")
        val byId = HashMap<Long, Map<String, Any?>>()
        for (l in ((a(lists?.get("lists")) ?: emptyList()) + (a(lists?.get("shared_with_me")) ?: emptyList())).mapNotNull { o(it) })
            long_(l["id"])?.let { byId[it] = l }
        val out = ArrayList<Any?>()
        for (path in dao.listPaths(u).filter { it.matches(Regex("^/api/lists/\\d+$")) }) {
            val sub = get(path) // reads via [get], so queued changes are overlaid
            val list = o(sub["list"]) ?: continue
            val items = (a(sub["items"]) ?: emptyList()).mapNotNull { o(it) }
                .filter {
                    listOf(it["text"], it["note"]).any { v -> v != null && v.toString().lowercase().contains(q) }
                }
            // Items' checked flag is reported as done, matching the server's search shape.
            val mapped = items.map { J.obj("id" to it["id"], "text" to it["text"], "done" to truthy(it["checked"]), "note" to it["note"]) }
            val nameMatch = list["name"].toString().lowercase().contains(q)
            if (mapped.isNotEmpty() || nameMatch) {
                out.add(J.obj("list" to list, "items" to mapped.toMutableList(), "name_match" to nameMatch))
            }
            // Lists seen through a detail page are removed here so the name-only pass below
            // doesn't add them twice.
            long_(list["id"])?.let { byId.remove(it) }
        }
        // Lists with no cached detail page can match only by name and carry no items.
        for (l in byId.values) if (l["name"].toString().lowercase().contains(q)) out.add(J.obj("list" to l, "items" to mutableListOf<Any?>(), "name_match" to true))
        return J.obj("lists" to out, "local" to true)
    }

    /** Thrown when the network is unreachable and there is nothing local to fall back on. */
    class Offline(msg: String) : IOException(msg)
}
