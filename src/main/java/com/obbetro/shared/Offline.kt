/*
 * Turns REST writes made while offline into queued ops with optimistic responses, and replays the
 * pending queue onto fetched read payloads so a refetch shows local edits. queueable decides
 * whether a write may wait; stampWrite and makeOp add client_id or client_ts, makeOp also builds
 * the local row or echo the UI shows, and addOrCollapse folds a repeat check toggle or crew
 * day-cell write into an op already queued. overlay, meOverlay and baseFor replay ops in queue
 * order through helpers such as applyItemPatch, crewDaysLocal, applyOrderLocal and
 * moveSectionLocal. Records created offline carry negative temp ids from tempId; once idmap (keyed
 * by the temp id as a decimal string) learns a server id, realId, mapPath and rewrite swap it in,
 * and createdId reads that id from a response.
 */
package com.obbetro.shared

import kotlin.random.Random
import kotlin.time.Clock
import kotlin.time.Instant

// Offline write queue: builds queued ops, collapses repeats and overlays
// pending writes onto cached reads.
object Offline {
    /**
     * Epoch milliseconds; it feeds client_ts stamps, temp ids, checked_at and the future test for
     * snoozes.
     */
    fun now(): Long = Clock.System.now().toEpochMilliseconds()

    // ISO-8601 UTC with millisecond precision
    fun iso(ms: Long): String = normIso(Instant.fromEpochMilliseconds(ms).toString())

    /**
     * A string that fails the pattern (an offset, or no seconds) is returned unchanged; a matching
     * one is forced to exactly three fraction digits, so strings from iso share one width and sort
     * lexically in time order, which snoozeSort relies on.
     */
    private fun normIso(s: String): String {
        val m = Regex("^(\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d)(\\.\\d+)?Z$").find(s) ?: return s
        // drop(1) removes the dot, and appending "000" then taking three digits pads and
        // truncates: ".5" becomes "500", ".123456" becomes "123" (cut, not rounded), and no
        // fraction becomes "000".
        val frac = (m.groupValues[2].drop(1) + "000").take(3)
        return "${m.groupValues[1]}.${frac}Z"
    }

    /**
     * A null input or an unparsable string yields null rather than throwing, because runCatching
     * absorbs the parse exception.
     */
    fun parseIsoMs(s: String?): Long? =
        s?.let { runCatching { Instant.parse(it).toEpochMilliseconds() }.getOrNull() }

    /**
     * Random version-4 UUID in the 8-4-4-4-12 hex layout, used as client_id on creates, count
     * bumps and bulk deletes.
     */
    fun uuid(): String {
        val b = Random.nextBytes(16)
        // Sets the high nibble of byte 6 to 4, the version field.
        b[6] = ((b[6].toInt() and 0x0f) or 0x40).toByte()
        // Sets the top two bits of byte 8 to binary 10, the RFC 4122 variant.
        b[8] = ((b[8].toInt() and 0x3f) or 0x80).toByte()
        // Masking with 0xff keeps negative bytes in 0..255, and padding to two digits gives
        // exactly 32 hex characters for the substrings below.
        val h = b.joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
        return "${h.substring(0, 8)}-${h.substring(8, 12)}-${h.substring(12, 16)}-" +
            "${h.substring(16, 20)}-${h.substring(20)}"
    }

    // per-process counter for temp ids
    private var tmpSeq = 0

    /**
     * Negative so that the "-?" route regexes, TEMP_RE and realId can tell a local id from a
     * server one; e.g. now() 1000 and tmpSeq 5 give -(1000000 + 5) = -1000005. The post-increment
     * uses the old counter value, and modulo 1000 separates up to 1000 ids made in the same
     * millisecond.
     */
    fun tempId(): Long = -(now() * 1000 + (tmpSeq++ % 1000))

    // negative temp ids anywhere in a path (a temp id followed by a query
    // string must still be remapped)
    val TEMP_RE = Regex("/(-\\d+)(?=/|$|\\?)")
    /**
     * One folder or page path, temp or real id; overlay and makeOp use it for PATCH and DELETE.
     */
    val BINDER_RE = Regex("^/api/binder/(folders|pages)/-?\\d+$")
    /**
     * Group 1 is the owning list id (possibly a temp id), group 2 the kind being created.
     */
    val BINDER_NEW_RE = Regex("^/api/lists/(-?\\d+)/binder/(folders|pages)$")
    /**
     * One trip path, temp or real id.
     */
    val VAC_RE = Regex("^/api/vacation/trips/-?\\d+$")
    /**
     * Group 1 is the list id for a new trip.
     */
    val VAC_NEW_RE = Regex("^/api/lists/(-?\\d+)/vacation/trips$")
    /**
     * Group 1 is the item id whose counter is bumped.
     */
    val COUNT_RE = Regex("^/api/items/(-?\\d+)/count$")
    /**
     * Only positive list and job ids match; crewDaysLocal reads group 2 as the job id.
     */
    val CREW_DAY_RE = Regex("^/api/lists/(\\d+)/crew/jobs/(\\d+)/days$")
    /**
     * overlay treats a path matching this as a list page whose items, sections and chores can be
     * edited.
     */
    val LIST_PAGE_RE = Regex("^/api/lists/-?\\d+$")

    /**
     * Route checks ignore the query: "/api/lists?archived=1" becomes "/api/lists", and a path with
     * no '?' comes back whole.
     */
    fun pathOnly(p: String): String = p.substringBefore('?')

    /**
     * The pattern is compiled again on every call; the match must cover the whole string.
     */
    private fun t(re: String, s: String): Boolean = Regex(re).matches(s)

    /**
     * The only fields applyItemPatch copies straight from a patch body onto an item;
     * snoozed_until, snooze_seen and client_ts get separate handling below.
     */
    val ITEM_FIELDS = listOf(
        "text", "qty", "unit", "category", "note", "due_date", "due_at", "position", "checked", "section_id",
        "estimate_min", "steps", "status", "start_date", "target_date", "counter", "count_goal", "count_quick", "links"
    )

    // whether a write may be queued while offline
    fun queueable(method: String, path: String, body: Map<String, Any?>?, uid: Long?): Boolean {
        // Rules are tried in order and the first matching method and path decides; anything
        // unmatched, GETs included, falls through to false.
        val p = pathOnly(path)
        // An item create is queued only when the body does not turn on repeat.
        if (method == "POST" && t("^/api/lists/-?\\d+/items$", p))
            return !truthy(body?.get("repeat"))
        // A patch that names repeat at all, even to clear it, must wait for the network.
        if (method == "PATCH" && t("^/api/items/-?\\d+$", p))
            return body == null || !body.containsKey("repeat")
        if (method == "DELETE" && t("^/api/items/-?\\d+$", p)) return true
        if (method == "POST" && COUNT_RE.matches(p)) return true
        if (method == "POST" && p == "/api/items/restore") return true
        if (method == "POST" && p == "/api/items/bulk-delete") return true
        if (method == "POST" && t("^/api/lists/-?\\d+/clear-checked$", p)) return true
        // A new list may be queued only with no share entries and with owner_id absent or equal to
        // the current user.
        if (method == "POST" && p == "/api/lists") {
            val share = a(body?.get("share"))
            return (share == null || share.isEmpty()) &&
                (body?.get("owner_id") == null || long_(body["owner_id"]) == uid)
        }
        if (method == "POST" && p == "/api/saved") return true
        if ((method == "PATCH" || method == "DELETE") && t("^/api/saved/-?\\d+$", p)) return true
        if (method == "PUT" && t("^/api/lists/-?\\d+/order$", p)) return true
        if (method == "POST" && t("^/api/lists/-?\\d+/move-section$", p)) return true
        if (method == "PUT" && p == "/api/lists/order") return true
        // A pin reorder is queued only when ids is a list, which is what overlay needs to replay
        // it.
        if (method == "PUT" && p == "/api/pins/order") return body?.get("ids") is List<*>
        if (method == "POST" && t("^/api/lists/-?\\d+/sections$", p)) return true
        if ((method == "PATCH" || method == "DELETE") && t("^/api/sections/-?\\d+$", p)) return true
        if (method == "POST" && t("^/api/sections/-?\\d+/restore$", p)) return true
        // List delete and undelete accept only positive ids, so a list known only by a temp id
        // cannot be deleted offline.
        if (method == "DELETE" && t("^/api/lists/\\d+$", p)) return true
        if (method == "POST" && t("^/api/lists/\\d+/undelete$", p)) return true
        // Early done/undo on a chore needs a date, which earlyLocal keys on when replaying.
        if (method == "POST" && t("^/api/chores/\\d+/(done|undo)-early$", p))
            return truthy(body?.get("date"))
        // Profile edits qualify only when the body is a pure rename.
        if (method == "PATCH" && p == "/api/me") return isRename(body)
        if (method == "PUT" && CREW_DAY_RE.matches(p)) return true
        if (method == "POST" && BINDER_NEW_RE.matches(p)) return true
        if ((method == "PATCH" || method == "DELETE") && BINDER_RE.matches(p)) return true
        if (method == "POST" && t("^/api/binder/(folders|pages)/\\d+/restore$", p)) return true
        if (method == "POST" && VAC_NEW_RE.matches(p)) return true
        if ((method == "PATCH" || method == "DELETE") && VAC_RE.matches(p)) return true
        return method == "POST" && t("^/api/vacation/trips/\\d+/restore$", p)
    }

    // bulk bodies carry ids as a JSON array
    fun bulkIds(b: Map<String, Any?>?): List<Long> =
        a(b?.get("ids"))?.mapNotNull { long_(it) } ?: emptyList()

    /**
     * True only when display_name is a String and is the sole key: {display_name:"a"} passes,
     * adding any other key fails, and a null body fails.
     */
    fun isRename(b: Map<String, Any?>?): Boolean {
        if (b == null || b["display_name"] !is String) return false
        return b.keys.all { it == "display_name" }
    }

    /**
     * Null becomes empty, then ends are trimmed and inner whitespace runs collapse to one space: "
     * a   b " gives "a b".
     */
    fun cleanName(v: Any?): String =
        (v?.toString() ?: "").trim().replace(Regex("\\s+"), " ")

    // returns a copy of the write's body stamped with client_id / client_ts
    fun stampWrite(method: String, path: String, body: Map<String, Any?>?): Map<String, Any?> {
        // Stamps go onto a new LinkedHashMap of the body, so the caller's top-level map is not
        // edited.
        val p = pathOnly(path)
        val b = LinkedHashMap(body ?: J.obj())
        // Matches POST /api/lists, /api/lists/{id}/items, /api/lists/{id}/sections and /api/saved;
        // an existing client_id is kept, so stamping the same body twice yields one id.
        if (method == "POST" && t("^/api/(lists(/-?\\d+/(items|sections))?|saved)$", p) &&
            !truthy(b["client_id"])
        ) b["client_id"] = uuid()
        // Item patches carry the time of the edit; an earlier stamp is left in place.
        if (method == "PATCH" && t("^/api/items/-?\\d+$", p) && !truthy(b["client_ts"])) {
            b["client_ts"] = now()
        }
        if (method == "POST" && COUNT_RE.matches(p) && !truthy(b["client_id"])) {
            b["client_id"] = uuid()
        }
        if (method == "POST" && p == "/api/items/bulk-delete" && !truthy(b["client_id"])) {
            b["client_id"] = uuid()
        }
        // Crew day writes get client_ts only for positive list and job ids, the same shape
        // CREW_DAY_RE accepts.
        if (method == "PUT" && t("^/api/lists/\\d+/crew/jobs/\\d+/days$", p) && !truthy(b["client_ts"])) {
            b["client_ts"] = now()
        }
        return b
    }

    // Applies queued profile-rename ops (/api/me PATCH) to a fetched
    // /api/me response so a refetch can't revert an uncommitted rename.
    fun meOverlay(me: Map<String, Any?>?, ops: List<Op>): Map<String, Any?>? {
        // Returns me untouched when it has no user object, when no rename is queued, or when the
        // queued name cleans to empty.
        val user = o(me?.get("user")) ?: return me
        // The latest queued rename wins when several are waiting.
        val op = ops.lastOrNull { it.method == "PATCH" && pathOnly(it.path) == "/api/me" && isRename(it.body) } ?: return me
        val name = cleanName(op.body["display_name"])
        if (name.isEmpty()) return me
        // The user map and members list are replaced with new maps instead of being edited in
        // place.
        val out = J.clone(me) as MutableMap<String, Any?>
        // _pendingName marks the name as not yet confirmed by the server.
        out["user"] = LinkedHashMap(user).apply {
            put("display_name", name)
            put("_pendingName", true)
        }
        // me is non-null here because user was found inside it; members whose id matches the
        // user's get the new name and all others pass through as they were.
        a(me!!["members"])?.let { members ->
            out["members"] = members.map { mem ->
                if (idEq(o(mem)?.get("id"), user["id"])) LinkedHashMap(o(mem)!!).apply { put("display_name", name) } else mem
            }.toMutableList()
        }
        return out
    }

    // queued deletes of the given list
    fun waitingListDeletes(ops: List<Op>, listId: Long): List<Op> =
        ops.filter { it.method == "DELETE" && pathOnly(it.path) == "/api/lists/$listId" }

    /**
     * True for an item PATCH whose body has checked and nothing else except client_ts: {checked,
     * client_ts} qualifies, {checked, text} does not. The raw op path is matched, query and all.
     */
    fun checkOnly(op: Op?): Boolean = op != null && op.method == "PATCH" &&
        t("^/api/items/-?\\d+$", op.path) &&
        op.body.containsKey("checked") && op.body.keys.all { it == "checked" || it == "client_ts" }

    // a queued write to one crew day-cell
    fun crewDay(op: Op?): Boolean =
        op != null && op.method == "PUT" && CREW_DAY_RE.matches(op.path) && op.body["date"] != null

    /**
     * Only negative ids are looked up, keyed by their decimal string ("-5"); an unmapped temp id
     * or any positive id is returned as is.
     */
    fun realId(x: Long, idmap: Map<String, Long>): Long =
        if (x < 0) idmap[x.toString()] ?: x else x

    /**
     * Every "/-digits" segment that is followed by a slash, the end or a '?' is swapped:
     * "/api/items/-42/count" with {"-42": 7} becomes "/api/items/7/count"; temp ids missing from
     * idmap stay.
     */
    fun mapPath(p: String, idmap: Map<String, Long>): String =
        TEMP_RE.replace(p) { m -> "/" + (idmap[m.groupValues[1]] ?: m.groupValues[1]) }

    // an op is a collapse target of `op` when it is the latest queued op
    // touching op's item — and only if that one is a checked-only PATCH
    fun collapseTarget(ops: List<Op>, op: Op, idmap: Map<String, Long> = emptyMap()): Op? {
        // A crew day write targets the newest queued write for the same path, worker_id and date;
        // ops in between are not examined.
        if (crewDay(op)) {
            for (other in ops.asReversed()) {
                if (crewDay(other) && other.path == op.path &&
                    long_(other.body["worker_id"]) == long_(op.body["worker_id"]) &&
                    other.body["date"] == op.body["date"]
                ) return other
            }
            return null
        }
        // Apart from crew days, only check-only patches can collapse.
        if (!checkOnly(op)) return null
        // Both sides are compared after mapping temp ids, so a patch on "-42" and one on its real
        // id 7 name the same item; the last path segment is then the item id.
        val rawTarget = mapPath(op.path, idmap)
        val targetId = rawTarget.substringAfterLast('/').toLong()
        // Walking newest first, the first op that mentions the item decides: a check-only patch is
        // merged into, anything else stops the search, so a toggle is never folded across a later
        // edit or delete of that item. E.g. queue [check 5], new uncheck 5 returns the first op;
        // queue [check 5, text edit 5] returns null.
        for (other in ops.asReversed()) {
            // An op mentions the item through the same mapped path, an id in its body ids array
            // (bulk delete) or its ids field (clear-checked).
            val mentionsTarget = mapPath(other.path, idmap) == rawTarget ||
                a(other.body["ids"])?.mapNotNull { long_(it) }?.map { realId(it, idmap) }?.contains(targetId) == true ||
                other.ids?.map { realId(it, idmap) }?.contains(targetId) == true
            if (!mentionsTarget) continue
            if (checkOnly(other)) return other
            break
        }
        return null
    }

    /**
     * On a collapse the target op is changed in place: the new body fields overwrite its own, it
     * takes the new ts, its rev goes up by one, and a non-null label replaces its label; the
     * Boolean tells whether an existing op was reused.
     */
    fun addOrCollapse(ops: List<Op>, op: Op, idmap: Map<String, Long>): Pair<Op, Boolean> {
        val target = collapseTarget(ops, op, idmap)
            ?: return Pair(op, false)
        target.body.putAll(op.body)
        target.ts = op.ts; target.rev++
        op.label?.let { target.label = it }
        return Pair(target, true)
    }

    /**
     * A null item stays null. Reset sets 0; otherwise delta is added and the result is floored at
     * 0, with a missing count or delta read as 0: count 2 with delta -5 gives 0, with delta 3
     * gives 5.
     */
    fun applyCount(item: MutableMap<String, Any?>?, b: Map<String, Any?>?): MutableMap<String, Any?>? {
        if (item == null) return null
        val reset = truthy(b?.get("reset"))
        item["count"] = if (reset) 0L else maxOf(0L, (long_(item["count"]) ?: 0L) + (long_(b?.get("delta")) ?: 0L))
        return item
    }

    // Builds the queued op for a write and the optimistic response shown
    // until the server acks it.
    fun makeOp(
        uid: Long,
        method: String,
        path: String,
        body: Map<String, Any?>?,
        cache: (String) -> Map<String, Any?>?,
        cachedListPaths: () -> List<String>,
    ): Pair<Op, Map<String, Any?>> {
        // undo payload restoring the cached sections/items order
        fun undoOf(old: Map<String, Any?>?): Map<String, Any?>? {
            // No cached page means no undo payload.
            if (old == null) return null
            // The snapshot keeps section id order and each item's id, section and due fields;
            // restore makes applyOrderLocal put due_date back and skip taking a section's date.
            return J.obj(
                "sections" to (a(old["sections"]) ?: mutableListOf()).map { sec -> o(sec)?.get("id") }.toMutableList(),
                "items" to (a(old["items"]) ?: mutableListOf()).map { row ->
                    val r = o(row)!!
                    J.obj(
                        "id" to r["id"],
                        "section_id" to r["section_id"],
                        "due_date" to r["due_date"],
                        "due_at" to r["due_at"],
                    )
                }.toMutableList(),
                "restore" to true,
            )
        }

        // looks an item up in every cached list page
        fun findItem(id: Long, withSnoozed: Boolean): MutableMap<String, Any?>? {
            // Cached pages are scanned in the order cachedListPaths gives and the first row with
            // the id wins; snoozed rows are searched only when withSnoozed is set.
            for (key in cachedListPaths()) {
                val page = cache(key) ?: continue
                val hit = a(page["items"])?.firstOrNull { row -> idEq(o(row)?.get("id"), id) }
                    ?: (if (withSnoozed) a(page["snoozed"])?.firstOrNull { row -> idEq(o(row)?.get("id"), id) } else null)
                if (hit != null) return o(hit)
            }
            return null
        }

        // optional id field: absent or "" means none
        fun at(v: Any?): Long? = if (v != null && v != "") long_(v) else null

        // The query is dropped, so the op is stored and matched by bare path.
        val p = pathOnly(path)
        val ts = now()
        // The branches below add client_id or client_ts to this body copy, so the queued request
        // sends the same stamps the optimistic row uses.
        val op = Op(method = method, path = p, body = LinkedHashMap(body ?: J.obj()), ts = ts)
        val b = op.body

        // Each regex branch stores its match in m through also, so the branch body can read
        // groups; m!! there cannot fail because the condition just saw a non-null match.
        var m: MatchResult? = null
        // The first true branch wins, so order matters: "/api/lists/order" must come before the
        // generic "/order" branch, and unmatched writes get a bare ok.
        val result: Map<String, Any?> = when {
            // Item create: the temp id becomes the optimistic row's id and is later matched by
            // isTmp in overlay.
            method == "POST" && Regex("^/api/lists/(-?\\d+)/items$").find(p).also { m = it } != null -> {
                op.tmp = tempId()
                if (!truthy(b["client_id"])) b["client_id"] = uuid()
                // position is ts + 1e12, a Double, so the row sorts after rows with smaller
                // numeric positions. Steps get ids -1, -2, … and positions 1, 2, …, so two steps
                // become ids -1 and -2.
                op.local = J.obj(
                    "id" to op.tmp,
                    "list_id" to m!!.groupValues[1].toLong(),
                    "text" to (b["text"]?.toString() ?: "").trim(),
                    "qty" to b["qty"],
                    "unit" to b["unit"],
                    "category" to b["category"],
                    "note" to b["note"],
                    "checked" to false,
                    "checked_by" to null,
                    "checked_at" to null,
                    "position" to ts + 1e12,
                    "due_at" to b["due_at"],
                    "nudge_at" to null,
                    "chore_id" to null,
                    "occurrence_date" to null,
                    "due_date" to b["due_date"],
                    "chore_status" to null,
                    "carried" to false,
                    "copied_from" to null,
                    "created_by" to uid,
                    "created_at" to iso(ts),
                    "updated_at" to null,
                    "section_id" to b["section_id"],
                    "estimate_min" to b["estimate_min"],
                    "counter" to truthy(b["counter"]),
                    "count" to 0L,
                    "count_goal" to b["count_goal"],
                    "count_quick" to (a(b["count_quick"]) ?: mutableListOf()),
                    "steps" to (a(b["steps"])?.mapIndexed { i, step ->
                        J.obj(
                            "id" to -(i + 1L),
                            "text" to o(step)?.get("text"),
                            "done" to truthy(o(step)?.get("done")),
                            "position" to i + 1L,
                        )
                    }?.toMutableList() ?: mutableListOf()),
                    "_pending" to true,
                )
                // The response and op.local are the same map.
                J.obj("item" to op.local)
            }
            // Section create follows the item pattern: temp id, client_id, and a local row marked
            // _pending.
            method == "POST" && Regex("^/api/lists/(-?\\d+)/sections$").find(p).also { m = it } != null -> {
                op.tmp = tempId()
                if (!truthy(b["client_id"])) b["client_id"] = uuid()
                // A date is kept only when truthy; otherwise the section is stored undated.
                val date = b["date"]
                op.local = J.obj(
                    "id" to op.tmp,
                    "list_id" to m!!.groupValues[1].toLong(),
                    "name" to (b["name"]?.toString() ?: "").trim(),
                    "date" to if (truthy(date)) date else null,
                    "position" to ts + 1e12,
                    "_pending" to true,
                )
                J.obj("section" to op.local)
            }
            // Reordering all lists has nothing to undo locally.
            method == "PUT" && p == "/api/lists/order" -> J.obj("ok" to true)
            // For "/api/lists/5/order" the undo snapshot comes from cache key "/api/lists/5",
            // taken before the reorder is replayed.
            method == "PUT" && p.endsWith("/order") ->
                J.obj("ok" to true, "undo" to undoOf(cache(p.removeSuffix("/order"))))
            // moved reports how many ids the body names, whether or not they exist.
            method == "POST" && p.endsWith("/move-section") -> J.obj(
                "ok" to true,
                "moved" to (a(b["ids"])?.size ?: 0).toLong(),
                "undo" to undoOf(cache(p.removeSuffix("/move-section"))),
            )
            // A queued section delete offers no undo.
            method == "DELETE" && p.startsWith("/api/sections/") -> J.obj("ok" to true, "undo" to null)
            // The echo is the section id merged with the patched fields; a non-numeric last
            // segment gives a null id.
            method == "PATCH" && p.startsWith("/api/sections/") -> J.obj(
                "section" to J.obj("id" to p.substringAfterLast('/').toLongOrNull()).apply {
                    putAll(b)
                    put("_pending", true)
                }
            )
            method == "POST" && p == "/api/lists" -> {
                op.tmp = tempId()
                if (!truthy(b["client_id"])) b["client_id"] = uuid()
                op.local = J.obj(
                    "id" to op.tmp,
                    "name" to (b["name"]?.toString() ?: "").trim(),
                    "kind" to (b["kind"].takeIf { truthy(it) } ?: "todo"),
                    "icon" to b["icon"].takeIf { truthy(it) },
                    "color" to null,
                    "owner_id" to uid,
                    "archived" to false,
                    "role" to "owner",
                    "open" to 0L,
                    "members" to mutableListOf<Any?>(J.obj("user_id" to uid, "role" to "owner")),
                    "can_manage" to true,
                    "_pending" to true,
                )
                J.obj("list" to op.local)
            }
            // Falsy url, email and note become null in the local row.
            method == "POST" && p == "/api/saved" -> {
                op.tmp = tempId()
                if (!truthy(b["client_id"])) b["client_id"] = uuid()
                op.local = J.obj(
                    "id" to op.tmp,
                    "title" to (b["title"]?.toString() ?: "").trim(),
                    "url" to b["url"].takeIf { truthy(it) },
                    "email" to b["email"].takeIf { truthy(it) },
                    "note" to b["note"].takeIf { truthy(it) },
                    "created_at" to iso(ts),
                    "updated_at" to null,
                    "_pending" to true,
                )
                // links are copied only when the body holds a list.
                a(b["links"])?.let { links -> op.local!!["links"] = links }
                J.obj("saved" to op.local)
            }
            // Binder creates take the list id from group 1 and branch on the last path segment.
            method == "POST" && BINDER_NEW_RE.find(p).also { m = it } != null -> {
                op.tmp = tempId()
                if (!truthy(b["client_id"])) b["client_id"] = uuid()
                val lid = m!!.groupValues[1].toLong()
                // Folder names collapse whitespace runs, colors are upper-cased, and an absent or
                // "" parent_id becomes null.
                if (p.endsWith("/folders")) {
                    op.local = J.obj(
                        "id" to op.tmp,
                        "list_id" to lid,
                        "parent_id" to at(b["parent_id"]),
                        "name" to (b["name"]?.toString() ?: "").replace(Regex("\\s+"), " ").trim(),
                        "color" to b["color"]?.toString()?.uppercase(),
                        "position" to ts + 1e12,
                        "_pending" to true,
                    )
                    J.obj("folder" to op.local)
                } else {
                    // A page with neither a fields list nor a layout_id gets an empty fields list
                    // in the queued body as well as the local row.
                    if (b["fields"] !is List<*> && b["layout_id"] == null) {
                        b["fields"] = mutableListOf<Any?>()
                    }
                    op.local = J.obj(
                        "id" to op.tmp,
                        "list_id" to lid,
                        "folder_id" to at(b["folder_id"]),
                        "title" to (b["title"]?.toString() ?: "").trim(),
                        "fields" to (a(b["fields"]) ?: mutableListOf()),
                        "notes" to (b["notes"] ?: ""),
                        "position" to ts + 1e12,
                        "created_by" to uid,
                        "_pending" to true,
                    )
                    J.obj("page" to op.local)
                }
            }
            (method == "PATCH" || method == "DELETE") && BINDER_RE.matches(p) -> {
                // The id is echoed as is, and a non-numeric segment gives null.
                val bid = p.substringAfterLast('/').toLongOrNull()
                // A queued delete reports ok with queued set and offers no undo.
                if (method == "DELETE") {
                    J.obj("ok" to true, "queued" to true)
                } else {
                    // The response key follows the path: "folder" for folders, "page" otherwise.
                    val kind = if (p.startsWith("/api/binder/folders/")) "folder" else "page"
                    J.obj(kind to J.obj("id" to bid).apply {
                        putAll(b)
                        put("_pending", true)
                    })
                }
            }
            // Restores have no local effect beyond the acknowledgement.
            method == "POST" && t("^/api/binder/(folders|pages)/\\d+/restore$", p) ->
                J.obj("ok" to true, "queued" to true)
            // Trip create: missing cities and notes default to "", missing lists to empty ones.
            method == "POST" && VAC_NEW_RE.find(p).also { m = it } != null -> {
                op.tmp = tempId()
                if (!truthy(b["client_id"])) b["client_id"] = uuid()
                op.local = J.obj(
                    "id" to op.tmp,
                    "list_id" to m!!.groupValues[1].toLong(),
                    "country" to b["country"],
                    "cities" to (b["cities"] ?: ""),
                    "arrive" to b["arrive"],
                    "leave" to b["leave"].takeIf { truthy(it) },
                    "notes" to (b["notes"] ?: ""),
                    "who" to (a(b["who"]) ?: mutableListOf()),
                    "legs" to (a(b["legs"]) ?: mutableListOf()),
                    "bookings" to (a(b["bookings"]) ?: mutableListOf()),
                    "_pending" to true,
                )
                J.obj("trip" to op.local)
            }
            (method == "PATCH" || method == "DELETE") && VAC_RE.matches(p) -> {
                // Trip patch echoes id plus fields; delete only acknowledges.
                val tid = p.substringAfterLast('/').toLongOrNull()
                if (method == "DELETE") {
                    J.obj("ok" to true, "queued" to true)
                } else {
                    J.obj("trip" to J.obj("id" to tid).apply {
                        putAll(b)
                        put("_pending", true)
                    })
                }
            }
            // Trip restore only acknowledges.
            method == "POST" && t("^/api/vacation/trips/\\d+/restore$", p) ->
                J.obj("ok" to true, "queued" to true)
            // The patch is stamped with client_ts when unstamped, and applyItemPatch edits a
            // LinkedHashMap copy of the cached row (snoozed rows included), or of a stub holding
            // only the id when no cache has it.
            method == "PATCH" && p.startsWith("/api/items/") -> {
                if (!truthy(b["client_ts"])) b["client_ts"] = ts
                val iid = p.substringAfterLast('/').toLong()
                val base = findItem(iid, true) ?: J.obj("id" to iid)
                J.obj("item" to applyItemPatch(LinkedHashMap(base), b, uid))
            }
            // A count bump works on a copy of the cached row (snoozed rows excluded), or on a stub
            // counter at 0, so the response shows the new count at once.
            method == "POST" && COUNT_RE.find(p).also { m = it } != null -> {
                if (!truthy(b["client_id"])) b["client_id"] = uuid()
                val iid = m!!.groupValues[1].toLong()
                val base = findItem(iid, false) ?: J.obj("id" to iid, "counter" to true, "count" to 0L)
                J.obj(
                    "item" to applyCount(LinkedHashMap(base), b),
                    "entry" to null,
                    "queued" to true,
                )
            }
            // Undo for a single delete lists the one item id.
            method == "DELETE" && p.startsWith("/api/items/") -> J.obj(
                "ok" to true,
                "undo" to J.obj("ids" to mutableListOf<Any?>(p.substringAfterLast('/').toLong())),
            )
            // deleted counts the ids the body names, and skipped is always 0 here.
            method == "POST" && p == "/api/items/bulk-delete" -> {
                val ids = bulkIds(b)
                J.obj(
                    "ok" to true,
                    "deleted" to ids.size.toLong(),
                    "skipped" to 0L,
                    "undo" to J.obj("ids" to ids.toMutableList()),
                    "queued" to true,
                )
            }
            // Only positive list ids reach this branch; the undo carries the list id with no
            // expiry.
            method == "DELETE" && t("^/api/lists/\\d+$", p) -> {
                val lid = p.substringAfterLast('/').toLong()
                J.obj(
                    "ok" to true,
                    "deleted" to lid,
                    "undo" to J.obj("list_id" to lid, "until" to null),
                )
            }
            // Undelete cannot rebuild the list offline, so the response holds null.
            method == "POST" && p.endsWith("/undelete") -> J.obj("list" to null)
            // The ids are taken now from the cached page: every checked row without a chore, in
            // any section. They go on op.ids, where collapseTarget and rewrite read them.
            method == "POST" && p.endsWith("clear-checked") -> {
                val cached = cache(p.removeSuffix("/clear-checked"))
                val ids = a(cached?.get("items"))
                    ?.mapNotNull { row -> o(row) }
                    ?.filter { row -> truthy(row["checked"]) && !truthy(row["chore_id"]) }
                    ?.mapNotNull { row -> long_(row["id"]) }
                    ?: emptyList()
                op.ids = ids
                J.obj("ok" to true, "undo" to J.obj("ids" to ids.toMutableList()))
            }
            // Restoring items offline yields an empty items list.
            method == "POST" && p == "/api/items/restore" -> J.obj("items" to mutableListOf<Any?>())
            // The echo shows the cleaned name the overlay will also use.
            method == "PATCH" && p == "/api/me" -> J.obj(
                "user" to J.obj("display_name" to cleanName(b["display_name"])),
                "queued" to true,
            )
            // Crew day writes are stamped with client_ts and only acknowledged; crewDaysLocal
            // shows the effect.
            method == "PUT" && CREW_DAY_RE.matches(p) -> {
                if (!truthy(b["client_ts"])) b["client_ts"] = ts
                J.obj("ok" to true, "queued" to true)
            }
            // Saved-entry patches echo the id with the patched fields.
            method == "PATCH" && p.startsWith("/api/saved/") -> J.obj(
                "saved" to J.obj("id" to p.substringAfterLast('/').toLongOrNull()).apply {
                    putAll(b)
                    put("_pending", true)
                }
            )
            else -> J.obj("ok" to true)
        }
        // Returns the op to enqueue along with the optimistic response.
        return Pair(op, result)
    }

    /**
     * Edits item in place and returns it. checked is coerced through truthy, while every other
     * listed field is copied through J.clone.
     */
    fun applyItemPatch(item: MutableMap<String, Any?>, b: Map<String, Any?>, uid: Long?): MutableMap<String, Any?> {
        for (f in ITEM_FIELDS) {
            if (b.containsKey(f)) {
                item[f] = if (f == "checked") truthy(b[f]) else J.clone(b[f])
            }
        }
        // checked_at uses the patch's own client_ts when positive, so replaying an old queued op
        // keeps its original time instead of now.
        if (b.containsKey("checked")) {
            val on = truthy(b["checked"])
            item["checked_by"] = if (on) uid else null
            item["checked_at"] = if (on) iso(long_(b["client_ts"])?.takeIf { it > 0 } ?: now()) else null
            // Rows tied to a chore mirror the check in chore_status.
            if (truthy(item["chore_id"])) {
                item["chore_status"] = if (on) "done" else "open"
            }
            // checking an item ends its in-progress status
            if (on && item["status"] == "progress") item["status"] = null
        }
        // a future snoozed_until snoozes; anything else wakes the item
        if (b.containsKey("snoozed_until")) {
            // A snooze counts only when snoozed_until is truthy, parses and lies in the future: an
            // hour ahead is stored normalized through iso, while an hour ago falls to the wake
            // branch.
            val until = parseIsoMs(s(b["snoozed_until"]))
            val effective: String? =
                if (truthy(b["snoozed_until"]) && until != null && until > now()) iso(until) else null
            // A fresh snooze records who set it and clears any earlier wake marker.
            if (effective != null) {
                item["snoozed_until"] = effective
                item["snoozed_by"] = uid
                item["snooze_back"] = null
            } else {
                // clearing a live snooze marks it as woken unless already seen
                item["snooze_back"] = if (
                    truthy(item["snoozed_until"]) &&
                    !truthy(b["snoozed_until"]) && !truthy(b["snooze_seen"])
                ) iso(now()) else null
                // Any wake or clear removes the snooze time and its setter.
                item["snoozed_until"] = null
                item["snoozed_by"] = null
            }
        } else if (truthy(b["snooze_seen"]) || (b.containsKey("checked") && truthy(b["checked"]))) {
            item["snooze_back"] = null
            if (truthy(b["checked"])) item["snoozed_until"] = null
        }
        // any patch leaves a pending write
        item["_pending"] = true
        // _pendingTs follows the same rule as checked_at: a positive client_ts, else now.
        item["_pendingTs"] = long_(b["client_ts"])?.takeIf { it > 0 } ?: now()
        return item
    }

    // moves an item between the items list and the snoozed list; snoozed
    // items stay ordered by wake time
    fun snoozeSort(d: MutableMap<String, Any?>, it: Map<String, Any?>?) {
        // Rows are compared by identity, so the row must be the same map object held in d's lists;
        // a null row or a page without items is left alone.
        if (it == null) return
        val items = a(d["items"]) ?: return
        // The snoozed list is created when absent so a row can be moved into it.
        val snoozed = a(d["snoozed"]) ?: mutableListOf<Any?>().also { list -> d["snoozed"] = list }
        // A snoozed row leaves items and is added to snoozed only when not already there.
        if (truthy(it["snoozed_until"])) {
            d["items"] = items.filter { x -> x !== it }.toMutableList()
            if (snoozed.any { x -> x === it }) return
            snoozed.add(it)
            // Sorting by the snoozed_until string works because iso writes one fixed-width UTC
            // format.
            snoozed.sortWith(compareBy { x -> o(x)?.get("snoozed_until")?.toString() ?: "" })
            return
        }
        // A row woken from snoozed goes to the top of items; a row already in items is left where
        // it is.
        if (snoozed.any { x -> x === it }) {
            d["snoozed"] = snoozed.filter { x -> x !== it }.toMutableList()
            items.add(0, it)
        }
    }

    /**
     * A null chore or missing date returns c unchanged. Dates are compared as strings.
     */
    fun earlyLocal(c: MutableMap<String, Any?>?, undo: Boolean, date: String?, uid: Long?): MutableMap<String, Any?>? {
        if (c == null || date == null) return c
        val dates = (a(c["next_dates"]) ?: mutableListOf()).map { it.toString() }
        // Marking done early records the early entry unless one exists, advances next_date past
        // date when next_date falls on or before it, and drops date from next_dates: next_date d2
        // with next_dates [d2, d4, d6] and date d2 gives d4 and [d4, d6].
        if (!undo) {
            if (!truthy(c["early"])) c["early"] = J.obj("date" to date, "item_id" to null, "by" to uid)
            val next = s(c["next_date"])
            if (next != null && next <= date) {
                c["next_date"] = dates.firstOrNull { it > date }
                c["next_at"] = null
            }
            c["next_dates"] = dates.filter { it != date }.toMutableList()
            return c
        }
        // Undo acts only when the early record is for this same date; that date becomes next_date
        // if it is earlier or none is set, and is put back at the front of next_dates, capped at
        // three.
        if (o(c["early"])?.get("date") == date) {
            c["early"] = null
            val next = s(c["next_date"])
            if (next == null || date < next) {
                c["next_date"] = date
                c["next_at"] = null
            }
            if (!dates.contains(date)) c["next_dates"] = (listOf(date) + dates).take(3).toMutableList()
        }
        return c
    }

    /**
     * Precondition: d must hold an items list; overlay checks this before using it.
     */
    private fun items(d: Map<String, Any?>): MutableList<Any?> = a(d["items"])!!

    /**
     * Id of a row, or null when the row has no id.
     */
    internal fun idOf(x: Any?): Long? = long_(o(x)?.get("id"))

    // applies queued crew day-cell writes to a job's days
    fun crewDaysLocal(job: MutableMap<String, Any?>, ops: List<Op>): MutableMap<String, Any?> {
        // A job without a days list is returned unchanged.
        val days = a(job["days"]) ?: return job
        val jobId = long_(job["id"])
        var changed = false
        for (op in ops) {
            if (!crewDay(op)) continue
            val m = CREW_DAY_RE.find(op.path)!!
            // Only the job id from the path is compared; the list id is not.
            if (jobId == null || m.groupValues[2].toLong() != jobId) continue
            val workerId = long_(op.body["worker_id"])
            // With hours_x100 present, units are derived from it (positive gives 2, zero gives 0)
            // and the units field is ignored; without it a missing units counts as 0. E.g.
            // hours_x100 750 gives units 2.
            val hoursX100 = op.body["hours_x100"]?.let { long_(it) }
            // an hours entry counts as 2 units
            val units: Long = if (hoursX100 != null) (if (hoursX100 > 0) 2L else 0L) else long_(op.body["units"]) ?: 0L
            val date = op.body["date"]
            // A cell is keyed by worker_id and date together.
            val i = days.indexOfFirst { day -> long_(o(day)?.get("worker_id")) == workerId && o(day)?.get("date") == date }
            // paid days are never changed offline
            if (i >= 0 && truthy(o(days[i])?.get("paid"))) continue
            // Zero units removes an existing cell; zero units on a missing cell adds nothing but
            // is still recorded in _waiting.
            if (i >= 0 && units == 0L) {
                days.removeAt(i)
            } else if (i >= 0) {
                val day = o(days[i])!!
                // A write without hours clears any hours stored on the cell.
                if (hoursX100 == null) day.remove("hours_x100")
                else if (hoursX100 != 0L) day["hours_x100"] = hoursX100
                day["units"] = units
                day["_pending"] = true
            } else if (units != 0L) {
                val day = J.obj(
                    "worker_id" to workerId,
                    "date" to date,
                    "units" to units,
                    "paid" to false,
                    "_pending" to true,
                )
                if (hoursX100 != null && hoursX100 != 0L) day["hours_x100"] = hoursX100
                days.add(day)
            }
            // _waiting collects "worker:date" keys for every applied write, one entry per op, so
            // duplicates can occur.
            val waiting = a(job["_waiting"]) ?: mutableListOf()
            job["_waiting"] = (waiting + "$workerId:$date").toMutableList()
            changed = true
        }
        // Days are re-sorted by date string then worker id, and the job is marked pending only
        // when a write was applied.
        if (changed) {
            days.sortWith(
                compareBy(
                    { day -> o(day)?.get("date")?.toString() ?: "" },
                    { day -> long_(o(day)?.get("worker_id")) ?: 0 }
                )
            )
            job["_pending"] = true
        }
        return job
    }

    // overlay the not-yet-acked op queue onto fetched data so stale reads
    // never undo local edits
    fun overlay(
        path: String,
        data: Map<String, Any?>?,
        ops: List<Op>,
        uid: Long?,
        idmap: Map<String, Long> = emptyMap(),
    ): Map<String, Any?>? {
        // With null data or an empty queue the input is returned as given.
        if (data == null || ops.isEmpty()) return data
        val p = pathOnly(path)
        // Every branch below edits d, which is what is returned.
        val d = J.clone(data) as MutableMap<String, Any?>

        // resolve a temp id to its confirmed one
        fun real(v: Long?): Long? = v?.let { realId(it, idmap) }

        // Ops are replayed in queue order, so each one sees the effects of those before it.
        for (op in ops) {
            // target is the op path with known temp ids replaced; tmp is the temp id of the record
            // this op created, if any.
            val target = mapPath(op.path, idmap)
            val tmp = op.tmp

            // whether a row is the one this op created
            fun isTmp(x: Any?): Boolean {
                // A row counts as the created one under either its temp id or the real id idmap
                // holds for it.
                val id = idOf(x)
                if (id == null || tmp == null) return false
                return id == tmp || id == real(tmp)
            }

            // crew job page: apply queued day-cell ticks to job.days
            if (t("^/api/lists/\\d+/crew/jobs/\\d+$", p) && o(d["job"])?.get("days") is List<*>) {
                if (crewDay(op) && target == "$p/days") crewDaysLocal(o(d["job"])!!, listOf(op))
                continue
            }
            // List page: each op is matched against this list's id, taken from the last path
            // segment.
            if (LIST_PAGE_RE.matches(p) && d["items"] is List<*>) {
                val listId = p.substringAfterLast('/').toLong()
                // An item create for this list is skipped when a row with its temp or real id is
                // already present, so the created row never shows twice.
                if (op.method == "POST") {
                    val add = Regex("^/api/lists/(-?\\d+)/items$").find(target)
                    if (add != null && add.groupValues[1].toLong() == listId) {
                        if (items(d).any { isTmp(it) }) continue
                        // new items go before the first checked row
                        val at = items(d).indexOfFirst { truthy(o(it)?.get("checked")) }
                        val row = LinkedHashMap(op.local ?: J.obj())
                        // list_id is set from the page, which carries the real id once the list
                        // was mapped.
                        row["list_id"] = listId
                        if (at < 0) items(d).add(row) else items(d).add(at, row)
                        continue
                    }
                }
                // The row is looked up in items, then snoozed; after patching, snoozeSort moves it
                // between the two lists if its snooze state changed.
                if (op.method == "PATCH" && target.startsWith("/api/items/")) {
                    val id = target.substringAfterLast('/').toLongOrNull()
                    val hit = items(d).firstOrNull { idOf(it) == id || isTmp(it) }
                        ?: a(d["snoozed"])?.firstOrNull { idOf(it) == id || isTmp(it) }
                    val row = o(hit)
                    if (row != null) {
                        applyItemPatch(row, op.body, uid)
                        snoozeSort(d, row)
                    }
                    continue
                }
                // Count bumps look only in items; a missing row leaves the page as it is.
                if (op.method == "POST") {
                    val count = COUNT_RE.find(target)
                    if (count != null) {
                        val id = count.groupValues[1].toLong()
                        val hit = items(d).firstOrNull { idOf(it) == id || isTmp(it) }
                        applyCount(o(hit), op.body)
                        continue
                    }
                }
                // Deletes rebuild the items list without the row.
                if (op.method == "DELETE" && target.startsWith("/api/items/")) {
                    val id = target.substringAfterLast('/').toLongOrNull()
                    d["items"] = items(d).filter { idOf(it) != id }.toMutableList()
                } else if (op.method == "POST" && target == "/api/items/bulk-delete") {
                    // chore rows survive a bulk delete
                    val want = bulkIds(op.body).toSet()
                    d["items"] = items(d).filter { row ->
                        !(want.contains(idOf(row)) && !truthy(o(row)!!["chore_id"]))
                    }.toMutableList()
                } else if (op.method == "POST" && target == "/api/lists/$listId/clear-checked") {
                    // section_id, when given, limits the clear to that section after temp-id
                    // mapping; chore rows always stay.
                    val sectionId = op.body["section_id"]?.let { long_(it) }?.let { real(it) }
                    d["items"] = items(d).filter { row ->
                        val r = o(row)!!
                        !(truthy(r["checked"]) && !truthy(r["chore_id"]) &&
                            (sectionId == null || long_(r["section_id"]) == sectionId))
                    }.toMutableList()
                } else if (op.method == "POST" && target == "/api/lists/$listId/sections") {
                    val sections = a(d["sections"]) ?: mutableListOf<Any?>().also { list -> d["sections"] = list }
                    if (sections.none { isTmp(it) }) sections.add(LinkedHashMap(op.local ?: J.obj()))
                    o(d["list"])?.put("manual", true)
                } else {
                    // Section patch and delete are matched by path id, or by the op's temp id when
                    // it carries one.
                    val sec = if (op.method == "PATCH" || op.method == "DELETE")
                        Regex("^/api/sections/(-?\\d+)$").find(target) else null
                    if (sec != null && d["sections"] is List<*>) {
                        val sections = a(d["sections"])!!
                        val sectionId = sec.groupValues[1].toLong()
                        val section = o(sections.firstOrNull { idOf(it) == sectionId || (tmp != null && idOf(it) == tmp) })
                        if (section != null && op.method == "PATCH") {
                            if (op.body["name"] != null) section["name"] = op.body["name"]
                            // A falsy date clears the section's date.
                            if (op.body.containsKey("date")) section["date"] = op.body["date"].takeIf { truthy(it) }
                            section["_pending"] = true
                        }
                        if (section != null && op.method == "DELETE") {
                            // rows of a deleted section move to the section above
                            val index = sections.indexOf(section)
                            // The first section has none above it, so its rows end up with no
                            // section.
                            val prev = if (index > 0) idOf(sections[index - 1]) else null
                            for (row in items(d)) {
                                val r = o(row)!!
                                if (long_(r["section_id"]) == long_(section["id"])) r["section_id"] = prev
                            }
                            sections.removeAt(index)
                        }
                        // continue skips the remaining branches once a section op has been
                        // handled.
                        continue
                    }
                    // realId never returns null, so the !! on real cannot fail.
                    if (op.method == "PUT" && target == "/api/lists/$listId/order") {
                        applyOrderLocal(d, op.body) { id -> real(id)!! }
                    } else if (op.method == "POST" && target == "/api/lists/$listId/move-section") {
                        moveSectionLocal(d, op.body) { id -> real(id)!! }
                    } else if (op.method == "POST") {
                        // Early done/undo is replayed onto the matching chore when the page has
                        // chores.
                        val early = Regex("^/api/chores/(\\d+)/(done|undo)-early$").find(target)
                        if (early != null && d["chores"] is List<*>) {
                            val chores = a(d["chores"])!!
                            val chore = o(chores.firstOrNull { idOf(it) == early.groupValues[1].toLong() })
                            earlyLocal(chore, early.groupValues[2] == "undo", s(op.body["date"]), uid)
                        }
                    }
                }
            } else if (p == "/api/lists" && d["lists"] is List<*> && op.method == "DELETE" && t("^/api/lists/\\d+$", target)) {
                // Deleted lists drop from /api/lists before the archived check below, so they
                // vanish from the archived view too.
                val listId = target.substringAfterLast('/').toLong()
                d["lists"] = a(d["lists"])!!.filter { idOf(it) != listId }.toMutableList()
            } else if (p == "/api/lists" && !Regex("[?&]archived=1").containsMatchIn(path) && d["lists"] is List<*>) {
                // Creates, open counts and order apply only to the non-archived index.
                val lists = a(d["lists"])!!
                if (op.method == "POST" && target == "/api/lists") {
                    // A created list is appended once; a row under its real id blocks a duplicate.
                    if (lists.none { idOf(it) == real(tmp) }) lists.add(LinkedHashMap(op.local ?: J.obj()))
                } else {
                    // An item queued for a list bumps that list's open count by one.
                    val add = if (op.method == "POST") Regex("^/api/lists/(-?\\d+)/items$").find(target) else null
                    if (add != null) {
                        val row = o(lists.firstOrNull { idOf(it) == add.groupValues[1].toLong() })
                        if (row != null) row["open"] = (long_(row["open"]) ?: 0L) + 1L
                        continue
                    }
                    // Listed ids take their queue position and all others follow in their current
                    // order: lists [1, 2, 3] with ids [3, 1] become [3, 1, 2].
                    if (op.method == "PUT" && target == "/api/lists/order" && op.body["ids"] is List<*>) {
                        val want = a(op.body["ids"])!!.mapNotNull { x -> long_(x)?.let { id -> real(id) } }
                        fun rank(x: Any?): Int {
                            val i = want.indexOf(idOf(x))
                            return if (i < 0) 1000000000 else i
                        }
                        d["lists"] = lists.withIndex()
                            .sortedWith(compareBy<IndexedValue<Any?>>({ rank(it.value) }, { it.index }))
                            .map { it.value }
                            .toMutableList()
                    }
                }
            } else if (p == "/api/today" && d["groups"] is List<*>) {
                // Patches, single deletes and bulk deletes are applied to every group from both
                // groups and earlier.
                val groups = (a(d["groups"])!! + (a(d["earlier"]) ?: emptyList())).mapNotNull { o(it) }
                if (op.method == "PATCH" && target.startsWith("/api/items/")) {
                    val id = target.substringAfterLast('/').toLongOrNull()
                    for (g in groups) {
                        val row = o(a(g["items"])?.firstOrNull { idOf(it) == id })
                        if (row != null) applyItemPatch(row, op.body, uid)
                    }
                } else if (op.method == "DELETE" && target.startsWith("/api/items/")) {
                    val id = target.substringAfterLast('/').toLongOrNull()
                    for (g in groups) {
                        g["items"] = (a(g["items"]) ?: mutableListOf()).filter { idOf(it) != id }.toMutableList()
                    }
                } else if (op.method == "POST" && target == "/api/items/bulk-delete") {
                    val want = bulkIds(op.body).toSet()
                    for (g in groups) {
                        g["items"] = (a(g["items"]) ?: mutableListOf()).filter { row ->
                            !(want.contains(idOf(row)) && !truthy(o(row)!!["chore_id"]))
                        }.toMutableList()
                    }
                }
            } else if (p == "/api/pins" && d["pins"] is List<*>) {
                // Pins are reordered only when the op's ids is a list.
                if (op.method == "PUT" && target == "/api/pins/order" && op.body["ids"] is List<*>) {
                    d["pins"] = pinOrderLocal(a(d["pins"])!!, a(op.body["ids"])!!)
                }
            } else if (p == "/api/saved" && d["saved"] is List<*>) {
                // New saved entries go first, once; patches merge fields and mark the row pending;
                // deletes remove it.
                val saved = a(d["saved"])!!
                if (op.method == "POST" && target == "/api/saved") {
                    if (saved.none { idOf(it) == real(tmp) }) saved.add(0, LinkedHashMap(op.local ?: J.obj()))
                } else if (op.method == "PATCH" && target.startsWith("/api/saved/")) {
                    val row = o(saved.firstOrNull { idOf(it) == target.substringAfterLast('/').toLongOrNull() })
                    if (row != null) {
                        row.putAll(op.body)
                        row["_pending"] = true
                    }
                } else if (op.method == "DELETE" && target.startsWith("/api/saved/")) {
                    val id = target.substringAfterLast('/').toLongOrNull()
                    d["saved"] = saved.filter { idOf(it) != id }.toMutableList()
                }
            } else {
                // Vacation page: trips are matched by the last segment of the op path.
                val vac = Regex("^/api/lists/(\\d+)/vacation$").find(p)
                if (vac != null && d["trips"] is List<*>) {
                    val trips = a(d["trips"])!!
                    val id = target.substringAfterLast('/').toLongOrNull()
                    // A created trip goes first unless a row with its real id exists.
                    if (op.method == "POST" && target == "/api/lists/${vac.groupValues[1]}/vacation/trips") {
                        if (trips.none { idOf(it) == real(tmp) }) trips.add(0, LinkedHashMap(op.local ?: J.obj()))
                        continue
                    }
                    if (op.method == "PATCH" && VAC_RE.matches(target)) {
                        val row = o(trips.firstOrNull { idOf(it) == id })
                        if (row != null) {
                            row.putAll(op.body)
                            row["_pending"] = true
                        }
                        continue
                    }
                    if (op.method == "DELETE" && VAC_RE.matches(target)) {
                        d["trips"] = trips.filter { idOf(it) != id }.toMutableList()
                    }
                } else {
                    // Binder page edits require both folders and pages lists.
                    val binder = Regex("^/api/lists/(\\d+)/binder$").find(p)
                    if (binder != null && d["folders"] is List<*> && d["pages"] is List<*>) {
                        val lid = binder.groupValues[1]
                        val folders = a(d["folders"])!!
                        val pages = a(d["pages"])!!
                        val id = target.substringAfterLast('/').toLongOrNull()
                        val isFolder = t("^/api/binder/folders/\\d+$", target)
                        val isPage = t("^/api/binder/pages/\\d+$", target)
                        // New folders and pages get their parent or folder ids mapped to real ids
                        // before being shown.
                        if (op.method == "POST" && target == "/api/lists/$lid/binder/folders") {
                            if (folders.none { idOf(it) == real(tmp) }) {
                                val row = LinkedHashMap(op.local ?: J.obj())
                                row["parent_id"] = long_(row["parent_id"])?.let { real(it) }
                                folders.add(row)
                            }
                        } else if (op.method == "POST" && target == "/api/lists/$lid/binder/pages") {
                            if (pages.none { idOf(it) == real(tmp) }) {
                                val row = LinkedHashMap(op.local ?: J.obj())
                                row["folder_id"] = long_(row["folder_id"])?.let { real(it) }
                                pages.add(row)
                            }
                        } else if (op.method == "PATCH" && isFolder) {
                            val row = o(folders.firstOrNull { idOf(it) == id })
                            if (row != null) {
                                row.putAll(op.body)
                                row["_pending"] = true
                            }
                        } else if (op.method == "PATCH" && isPage) {
                            val row = o(pages.firstOrNull { idOf(it) == id })
                            if (row != null) {
                                row.putAll(op.body)
                                row["_pending"] = true
                            }
                        } else if (op.method == "DELETE" && isFolder) {
                            // a deleted folder takes its subfolders and their pages with it
                            val removed = mutableSetOf(id)
                            // Repeats until a pass adds nothing, so nesting of any depth is caught
                            // in any folder order: deleting 1 with 3(parent 2) listed before
                            // 2(parent 1) adds 2 in the first pass and 3 in the second.
                            var grew = true
                            while (grew) {
                                grew = false
                                for (f in folders) {
                                    val row = o(f)!!
                                    if (!removed.contains(idOf(row)) && removed.contains(long_(row["parent_id"]))) {
                                        removed.add(idOf(row))
                                        grew = true
                                    }
                                }
                            }
                            d["folders"] = folders.filter { !removed.contains(idOf(it)) }.toMutableList()
                            // Pages are dropped when their folder is among the removed ones.
                            d["pages"] = pages.filter { !removed.contains(long_(o(it)?.get("folder_id"))) }.toMutableList()
                        } else if (op.method == "DELETE" && isPage) {
                            // A page delete removes just that page.
                            d["pages"] = pages.filter { idOf(it) != id }.toMutableList()
                        }
                    }
                }
            }
        }
        // The returned map holds every op replayed in order.
        return d
    }

    // reorders pins to match the queued id order
    fun pinOrderLocal(pins: List<Any?>, ids: List<Any?>): MutableList<Any?> {
        // Listed pins take their queue position, and unlisted ones keep their relative order after
        // them because the original index breaks ties.
        val want = ids.mapNotNull { long_(it) }
        fun rank(x: Any?): Int {
            val i = want.indexOf(idOf(x))
            return if (i < 0) 1000000000 else i
        }
        return pins.withIndex()
            .sortedWith(compareBy<IndexedValue<Any?>>({ rank(it.value) }, { it.index }))
            .map { it.value }
            .toMutableList()
    }

    /**
     * Replays a section and item reorder onto a list page; real maps temp ids, defaulting to
     * identity.
     */
    fun applyOrderLocal(
        d: MutableMap<String, Any?>,
        b: Map<String, Any?>,
        real: (Long) -> Long = { it },
    ): MutableMap<String, Any?> {
        // A sections list is created when absent so the date lookup below has something to search.
        val sections = a(d["sections"]) ?: mutableListOf<Any?>().also { list -> d["sections"] = list }
        a(b["sections"])?.let { rawIds ->
            val order = rawIds.mapNotNull { x -> long_(x)?.let { id -> real(id) } }
            // unlisted sections go last, by id
            fun rank(id: Long?): Double {
                // Listed sections rank by their index; unlisted ones rank as id + 1e9: order [7,
                // 3] gives 7 rank 0, 3 rank 1, and unlisted 5 rank 1000000005.
                val i = order.indexOf(id)
                return if (i < 0) (id ?: 0L) + 1e9 else i.toDouble()
            }
            sections.sortWith(compareBy { x -> rank(idOf(x)) })
        }
        // Patches are applied in order, each to the row with its real id; unknown ids and repeats
        // are skipped.
        a(b["items"])?.let { patches ->
            val byId = items(d).associateBy { idOf(it) }
            val out = mutableListOf<Any?>()
            val seen = mutableSetOf<Long?>()
            val restore = truthy(b["restore"])
            for (patch in patches.mapNotNull { o(it) }) {
                val patchId = long_(patch["id"])
                val row = o(byId[patchId?.let { real(it) }]) ?: continue
                if (seen.contains(idOf(row))) continue
                seen.add(idOf(row))
                // A changed section id is written to the row, and then may pull in a date.
                val newSection = patch["section_id"]?.let { long_(it) }?.let { real(it) }
                if (newSection != long_(row["section_id"])) {
                    row["section_id"] = newSection
                    // moving into a dated section takes its date
                    val sec = o(sections.firstOrNull { idOf(it) == newSection })
                    // Only rows that already have a due_date take the section's date, and never
                    // during a restore.
                    if (sec != null && truthy(sec["date"]) && truthy(row["due_date"]) && !restore) {
                        row["due_date"] = sec["date"]
                    }
                }
                // A restore writes the snapshot's due_date back, null included.
                if (restore && patch.containsKey("due_date")) row["due_date"] = patch["due_date"]
                out.add(row)
            }
            // Rows the patches did not name keep their current order after the named ones.
            for (x in items(d)) {
                if (!seen.contains(idOf(x))) out.add(x)
            }
            // Positions are renumbered 1..n in final order.
            out.forEachIndexed { i, x -> o(x)!!["position"] = i + 1L }
            d["items"] = out
        }
        // The list is marked manual even when the body held neither sections nor items.
        o(d["list"])?.put("manual", true)
        return d
    }

    fun moveSectionLocal(
        d: MutableMap<String, Any?>,
        b: Map<String, Any?>,
        real: (Long) -> Long = { it },
    ): MutableMap<String, Any?> {
        // Ids to move, after temp-id mapping.
        val moving = (a(b["ids"]) ?: mutableListOf()).mapNotNull { x -> long_(x)?.let { id -> real(id) } }.toSet()
        // section_id 0 means "no section"
        val sectionId = b["section_id"]?.let { v -> if (long_(v) != 0L) long_(v)?.let { id -> real(id) } else null }
        // Items are taken in position order, with a missing position counted as 0.
        val all = items(d).sortedBy { x -> (o(x)?.get("position") as? Number)?.toDouble() ?: 0.0 }
        // Checked rows are never moved; if nothing is left to move, the page is only re-sorted.
        val moved = all.filter { x -> moving.contains(idOf(x)) && !truthy(o(x)!!["checked"]) }
        if (moved.isEmpty()) {
            d["items"] = all.toMutableList()
            return d
        }
        val rest = all.filter { x -> !moved.contains(x) }
        // before_id wins over after_id when both are present.
        val anchor = b["before_id"]?.let { long_(it) }?.let { real(it) }
            ?: b["after_id"]?.let { long_(it) }?.let { real(it) }
        // An anchor that is itself being moved cancels the move.
        if (anchor != null && moving.contains(anchor)) {
            d["items"] = all.toMutableList()
            return d
        }
        // Without an anchor the rows go before the first row already in the target section.
        var idx = if (anchor != null) rest.indexOfFirst { x -> idOf(x) == anchor }
        else rest.indexOfFirst { x -> long_(o(x)!!["section_id"]) == sectionId }
        // A missing anchor or empty section sends the rows to the end; after_id inserts one slot
        // later, so rest [a, b, c] after b gives index 2, between b and c.
        if (idx < 0) idx = rest.size
        else if (anchor != null && b["before_id"] == null) idx++
        val section = o(a(d["sections"])?.firstOrNull { x -> idOf(x) == sectionId })
        // Each moved row joins the section, taking the section's date when it is dated and the row
        // has a due_date and no chore.
        for (x in moved) {
            val row = o(x)!!
            // moving into a dated section takes its date (chores keep theirs)
            if (long_(row["section_id"]) != sectionId && section != null && truthy(section["date"]) &&
                truthy(row["due_date"]) && !truthy(row["chore_id"])
            ) row["due_date"] = section["date"]
            row["section_id"] = sectionId
        }
        // Moved rows are spliced in as a block in their previous relative order, then positions
        // are renumbered 1..n.
        val merged = (rest.subList(0, idx) + moved + rest.subList(idx, rest.size)).toMutableList()
        merged.forEachIndexed { i, x -> o(x)!!["position"] = i + 1L }
        d["items"] = merged
        o(d["list"])?.put("manual", true)
        return d
    }

    // empty list page for a list created offline (temp id)
    fun baseFor(path: String, ops: List<Op>, today: String, tz: String): Map<String, Any?>? {
        // Only list paths with a negative id qualify; any other path gets null.
        val m = Regex("^/api/lists/(-\\d+)$").find(pathOnly(path)) ?: return null
        // The page is built from the queued list create whose temp id matches; without one the
        // result is null.
        val create = ops.firstOrNull { it.tmp == m.groupValues[1].toLong() && it.path == "/api/lists" } ?: return null
        // Sections, items and chores start empty, the digest off at hour 7, with the caller's
        // today and timezone.
        return J.obj(
            "list" to LinkedHashMap(create.local ?: J.obj()),
            "items" to mutableListOf<Any?>(),
            "sections" to mutableListOf<Any?>(),
            "chores" to mutableListOf<Any?>(),
            "digest" to J.obj("enabled" to false, "hour" to 7L),
            "today" to today,
            "timezone" to tz,
        )
    }

    // 1) resolve any temp ids in this op's path/body to real ids (idmap)
    // 2) mapPath it
    fun rewrite(op: Op, idmap: Map<String, Long>): Op {
        // Values long_ reads as a number go through realId; anything else stays as it was.
        fun fix(v: Any?): Any? = long_(v)?.let { realId(it, idmap) } ?: v

        // The op's own body is edited in place.
        val body = op.body
        a(body["ids"])?.let { ids -> body["ids"] = ids.map { fix(it) }.toMutableList() }
        if (body["section_id"] != null) body["section_id"] = fix(body["section_id"])
        for (k in listOf("parent_id", "folder_id")) {
            // "" for parent_id or folder_id is left as is, matching the "none" reading in makeOp.
            if (body[k] != null && body[k] != "") body[k] = fix(body[k])
        }
        for (k in listOf("before_id", "after_id")) {
            if (body[k] != null) body[k] = fix(body[k])
        }
        a(body["sections"])?.let { secs -> body["sections"] = secs.map { fix(it) }.toMutableList() }
        // Each item row is rebuilt as a new map with its id and section_id mapped.
        a(body["items"])?.let { rows ->
            body["items"] = rows.map { x ->
                LinkedHashMap(o(x) ?: J.obj()).apply {
                    this["id"] = fix(this["id"])
                    this["section_id"] = this["section_id"]?.let { sid -> fix(sid) }
                }
            }.toMutableList()
        }
        // The copy gets the mapped path, and local and the mapped ids are set on it explicitly.
        val np = op.copy(path = mapPath(op.path, idmap))
        np.local = op.local
        np.ids = op.ids?.map { x -> realId(x, idmap) }
        return np
    }

    // id of the record a write created, taken from its response
    fun createdId(data: Map<String, Any?>?): Long? {
        // Keys are tried in this order, and the first object holding an id gives the result; null
        // when none does.
        for (k in listOf("item", "list", "saved", "section", "folder", "page", "trip")) {
            long_(o(data?.get(k))?.get("id"))?.let { return it }
        }
        return null
    }
}
