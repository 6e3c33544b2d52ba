// Stand-in for the app's real backend, used for development and tests.
// The in-memory store: JSON-shaped rows in tables, the global change log, the per-list
// version log and the client_id / Idempotency-Key reply cache.
package com.obbetro.stubs

import com.obbetro.shared.J
import com.obbetro.shared.Offline
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.o
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** One stored record: the same loosely typed map the client reads. Keys starting with `_`
 *  are the server's own and never leave it (see [pub]). */
typealias Row = MutableMap<String, Any?>

/**
 * The one generic collection helper every CRUD family goes through: create with an id,
 * stamps and client_id dedupe, patch of whitelisted fields, soft delete with undo, restore,
 * list by parent and reorder by ids.
 */
class Table(val name: String, private val clock: () -> Long) {
    val rows = LinkedHashMap<Long, Row>()
    var next = 1L

    /** Whether the last [create] made a new row (false: a replayed client_id). */
    var lastCreated = false
        private set

    /** A row that is not deleted. */
    fun live(id: Any?): Row? = long_(id)?.let { rows[it] }?.takeIf { it["deleted_at"] == null }

    /** A row, deleted or not. */
    fun any(id: Any?): Row? = long_(id)?.let { rows[it] }

    fun all(pred: (Row) -> Boolean = { true }): List<Row> =
        rows.values.filter { it["deleted_at"] == null && pred(it) }

    /** Live rows whose [key] holds [parent], in position order (id breaks ties). */
    fun children(key: String, parent: Long?, pred: (Row) -> Boolean = { true }): List<Row> =
        all { long_(it[key]) == parent && pred(it) }.sortedWith(byPosition)

    /** Inserts a row as given, with a fresh id. */
    fun insert(fields: Map<String, Any?>): Row {
        val id = next++
        val row: Row = J.obj("id" to id)
        row.putAll(fields)
        rows[id] = row
        return row
    }

    /**
     * Creates a row stamped with created_at/by and updated_at. A repeated [clientId] from the same
     * user returns the row made the first time, so a replayed create makes exactly one row.
     */
    fun create(uid: Long?, clientId: String?, fields: Map<String, Any?>): Row {
        if (!clientId.isNullOrBlank()) {
            rows.values.firstOrNull { it["_client_id"] == clientId && long_(it["created_by"]) == uid }?.let {
                lastCreated = false
                return it
            }
        }
        lastCreated = true
        val at = Offline.iso(clock())
        val row = insert(fields)
        row.putIfAbsent("created_by", uid)
        row.putIfAbsent("created_at", at)
        row.putIfAbsent("updated_at", at)
        if (!clientId.isNullOrBlank()) row["_client_id"] = clientId
        return row
    }

    /** Copies the [allowed] keys present in [body] onto the row. */
    fun patch(row: Row, body: Map<String, Any?>, allowed: Collection<String>): Row {
        for (k in allowed) if (body.containsKey(k)) row[k] = J.clone(body[k])
        row["updated_at"] = Offline.iso(clock())
        return row
    }

    fun delete(row: Row, uid: Long?) {
        row["deleted_at"] = Offline.iso(clock())
        row["_deleted_by"] = uid
    }

    fun restore(row: Row) {
        row.remove("deleted_at")
        row.remove("_deleted_by")
        row["updated_at"] = Offline.iso(clock())
    }

    /** Puts [ids] first in the given order, the rest after in their order, and renumbers 1..n. */
    fun reorder(rows: List<Row>, ids: List<Long>): List<Row> {
        val rank = ids.withIndex().associate { it.value to it.index }
        val out = rows.withIndex()
            .sortedWith(compareBy({ rank[long_(it.value["id"])] ?: Int.MAX_VALUE }, { it.index }))
            .map { it.value }
        out.forEachIndexed { i, r -> r["position"] = i + 1L }
        return out
    }

    companion object {
        val byPosition: Comparator<Row> = compareBy<Row>({ (it["position"] as? Number)?.toDouble() ?: 0.0 }, { long_(it["id"]) ?: 0L })
    }
}

/** All state of the stand-in. Callers hold the monitor of this object while they read or write. */
class Store(private val dataFile: File? = null, val clock: () -> Long = { System.currentTimeMillis() }) {
    private val tables = LinkedHashMap<String, Table>()
    private fun table(n: String) = Table(n, clock).also { tables[n] = it }

    /** A family's own table, made on first use. */
    fun t(n: String): Table = tables[n] ?: table(n)

    val users = table("users")
    val households = table("households")
    val sessions = table("sessions")
    val lists = table("lists")
    val members = table("members")
    val items = table("items")
    val sections = table("sections")
    val chores = table("chores")
    val saved = table("saved")
    val pins = table("pins")
    val templates = table("templates")
    val trash = table("trash")
    val invites = table("invites")
    val links = table("links")          // people connections: {a, b}
    val devices = table("devices")
    val codes = table("codes")          // kid sign-in codes and password-reset tokens
    val mail = table("mail")            // the dev outbox (there is no mail service)
    val versions = table("versions")    // per-list history
    val folders = table("folders")
    val pages = table("pages")
    val trips = table("trips")
    val entries = table("entries")      // counter history

    /** Head of the global change sequence. It starts at 1: to the client a cursor of 0 means
     *  "none yet", so a sign-in before any write must still hand out a usable cursor. */
    var seq = 1L
        private set

    /** Oldest seq the log can still answer from; a cursor before it gets `reset`. */
    private var floor = 1L
    private val log = ArrayDeque<Row>()
    private val pending = ArrayList<Row>()
    private var dirty = false

    /** Receives each change after the write that made it, with its audience. */
    var publish: (Row, Set<Long>) -> Unit = { _, _ -> }

    private val replies = object : LinkedHashMap<String, Pair<Int, Any?>>(256, 0.75f, true) {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, Pair<Int, Any?>>?) = size > 5000
    }

    fun now(): Long = clock()
    fun isoNow(): String = Offline.iso(clock())

    fun zone(user: Row?): ZoneId =
        runCatching { ZoneId.of(user?.get("timezone")?.toString() ?: "UTC") }.getOrDefault(ZoneId.of("UTC"))

    fun today(user: Row?): LocalDate = Instant.ofEpochMilli(clock()).atZone(zone(user)).toLocalDate()

    /** Records a change seen by [audience]; it reaches /api/changes and the stream. */
    fun change(event: String, data: Map<String, Any?>, audience: Collection<Long>) {
        val c: Row = J.obj("seq" to ++seq, "event" to event, "data" to J.clone(data), "at" to isoNow(), "_aud" to audience.toSet())
        log.addLast(c)
        while (log.size > LOG_MAX) floor = long_(log.removeFirst()["seq"]) ?: floor
        pending += c
        dirty = true
    }

    /** Marks state as changed without a client-visible change (e.g. a new session). */
    fun touched() { dirty = true }

    /** One page of changes for [uid] after [since]. */
    fun changesFor(uid: Long, since: Long, limit: Int): Row {
        if (since <= 0L) return J.obj("changes" to mutableListOf<Any?>(), "cursor" to seq, "more" to false, "reset" to false)
        // A cursor ahead of the head (another server run) or behind what the log keeps.
        if (since > seq || since < floor) return J.obj("changes" to mutableListOf<Any?>(), "cursor" to seq, "more" to false, "reset" to true)
        val mine = log.filter { long_(it["seq"])!! > since && uid in (it["_aud"] as Set<*>) }
        val page = mine.take(limit)
        val more = mine.size > limit
        val cursor = if (more) long_(page.last()["seq"])!! else seq
        return J.obj("changes" to page.map { pub(it) }.toMutableList(), "cursor" to cursor, "more" to more, "reset" to false)
    }

    /** After each request: hand new changes to the stream, and save the snapshot file. */
    fun flush() {
        for (c in pending) publish(c, c["_aud"] as Set<Long>)
        pending.clear()
        if (dirty && dataFile != null) save(dataFile)
        dirty = false
    }

    fun reply(key: String): Pair<Int, Any?>? = replies[key]
    fun remember(key: String, status: Int, body: Any?) { replies[key] = status to J.clone(body) }

    /** Keeps a version of a list (its row, live items and sections) for the history screens. */
    fun version(listId: Long) {
        val list = lists.any(listId) ?: return
        val last = versions.all { long_(it["list_id"]) == listId }.lastOrNull()
        val t = maxOf(clock(), (long_(last?.get("t")) ?: 0L) + 1)
        versions.insert(J.obj(
            "list_id" to listId, "t" to t, "list" to J.clone(list),
            "items" to items.all { long_(it["list_id"]) == listId }.map { J.clone(it) }.toMutableList(),
            "sections" to sections.all { long_(it["list_id"]) == listId }.map { J.clone(it) }.toMutableList(),
        ))
        val mine = versions.rows.values.filter { long_(it["list_id"]) == listId }
        if (mine.size > VERSIONS_MAX) mine.take(mine.size - VERSIONS_MAX).forEach { versions.rows.remove(long_(it["id"])) }
    }

    fun save(f: File) {
        val out = J.obj("seq" to seq, "tables" to tables.mapValues { (_, t) ->
            J.obj("next" to t.next, "rows" to t.rows.values.toMutableList())
        }.toMutableMap())
        val tmp = File(f.path + ".tmp")
        tmp.writeText(J.str(out))
        tmp.renameTo(f)
    }

    fun load(f: File) {
        val d = J.parseObj(f.readText()) ?: return
        seq = long_(d["seq"]) ?: 0L
        floor = seq
        for ((n, t) in o(d["tables"]) ?: return) {
            val tab = tables[n] ?: continue
            tab.next = long_(o(t)?.get("next")) ?: 1L
            for (r in a(o(t)?.get("rows")) ?: mutableListOf()) {
                val row = o(r) ?: continue
                // Sets do not survive JSON; only the change log uses them and it is not saved.
                tab.rows[long_(row["id"]) ?: continue] = row as Row
            }
        }
    }

    init { if (dataFile != null && dataFile.exists()) load(dataFile) }

    companion object {
        const val LOG_MAX = 20_000
        const val VERSIONS_MAX = 200

        /** Keys the client must never see. */
        private val HIDDEN = setOf("deleted_at")

        /** A copy of [row] for the wire: server-only keys (leading `_`) dropped. */
        fun pub(row: Map<String, Any?>?): Row? {
            if (row == null) return null
            val out: Row = J.obj()
            for ((k, v) in row) if (!k.startsWith("_") && k !in HIDDEN) out[k] = J.clone(v)
            return out
        }
    }
}
