// Stand-in for the app's real backend, used for development and tests.
// Lists: who may see and change them, the computed summary (ListSummary), the list page
// (ListPage), and the list endpoints (create, settings, archive, delete/undelete, order,
// hide, lock, digest, members, invitations).
package com.obbetro.stubs

import com.obbetro.shared.AutoSort
import com.obbetro.shared.J
import com.obbetro.shared.Offline
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy

val KINDS = setOf("todo", "grocery", "chores", "crew", "shifts", "vacation", "binder", "decision")

fun Store.memberRow(lid: Long, uid: Long): Row? =
    members.all { long_(it["list_id"]) == lid && long_(it["user_id"]) == uid }.firstOrNull()

/** A parent of the household manages the lists its children own. */
private fun Store.parentOfOwner(list: Row, user: Row): Boolean {
    val owner = users.live(list["owner_id"]) ?: return false
    return owner["kind"] == "child" && truthy(user["is_parent"]) && long_(owner["household_id"]) == long_(user["household_id"])
}

/** owner / editor / viewer, or null when [user] may not see [list]. */
fun Store.roleOf(list: Row, user: Row): String? {
    val uid = long_(user["id"])!!
    if (long_(list["owner_id"]) == uid) return "owner"
    memberRow(long_(list["id"])!!, uid)?.let { return s(it["role"]) ?: "editor" }
    return if (parentOfOwner(list, user)) "editor" else null
}

fun Store.canManage(list: Row, user: Row): Boolean = roleOf(list, user) == "owner" || parentOfOwner(list, user)

/** Everyone who sees a list: owner, members, and the parents of a child owner. */
fun Store.audience(lid: Long): Set<Long> {
    val list = lists.any(lid) ?: return emptySet()
    val out = HashSet<Long>()
    long_(list["owner_id"])?.let { out += it }
    members.all { long_(it["list_id"]) == lid }.mapNotNullTo(out) { long_(it["user_id"]) }
    users.live(list["owner_id"])?.takeIf { it["kind"] == "child" }?.let { kid ->
        householdOf(kid).filter { truthy(it["is_parent"]) }.mapNotNullTo(out) { long_(it["id"]) }
    }
    return out
}

/** Records a write to a list: a change for its audience and a history version. */
fun Store.listChange(lid: Long, event: String, data: Map<String, Any?> = emptyMap(), extra: Collection<Long> = emptyList()) {
    lists.any(lid)?.set("updated_at", isoNow())
    change(event, J.obj("list_id" to lid).apply { putAll(data) }, audience(lid) + extra)
    version(lid)
}

/** A per-person map kept on the list row under [key]. */
fun perUser(l: Row, key: String): MutableMap<String, Any?> = o(l[key]) ?: J.obj().also { l[key] = it }

/** The list at path parameter [p] if the caller may see it (and write or manage it when asked). */
fun Req.list(p: String = "id", write: Boolean = false, manage: Boolean = false, deleted: Boolean = false): Row {
    val l = (if (deleted) store.lists.any(id(p)) else store.lists.live(id(p))) ?: fail(404, "List not found")
    val role = store.roleOf(l, me) ?: fail(404, "List not found")
    if (manage && !store.canManage(l, me)) fail(403, "Only the list's owner can do that.")
    if (write && role == "viewer") fail(403, "You can only view this list.")
    return l
}

/** Whether an item's snooze is still running. */
fun Store.snoozed(item: Row): Boolean = (Offline.parseIsoMs(s(item["snoozed_until"])) ?: 0L) > now()

/** A snooze whose time passed wakes the item, which then shows as back from snooze. */
fun Store.wake(item: Row) {
    val until = s(item["snoozed_until"]) ?: return
    if (snoozed(item)) return
    item["snoozed_until"] = null
    item["snoozed_by"] = null
    item["snooze_back"] = until
}

/** The item a caller may see, with its list; [write] asks for edit rights. */
fun Req.item(p: String = "id", write: Boolean = true, deleted: Boolean = false): Pair<Row, Row> {
    val it = (if (deleted) store.items.any(id(p)) else store.items.live(id(p))) ?: fail(404, "Item not found")
    val l = store.lists.live(it["list_id"]) ?: fail(404, "Item not found")
    val role = store.roleOf(l, me) ?: fail(404, "Item not found")
    if (write && role == "viewer") fail(403, "You can only view this list.")
    return it to l
}

private fun Store.lockedFor(list: Row, req: Req): Boolean =
    truthy(list["lock_on"]) && !vaultOpenWith(long_(req.user?.get("id")), req.headers.getFirst("X-Lock-Token"))

/** ListSummary as the Home screen, widgets and pickers read it. */
fun Store.summary(list: Row, user: Row, req: Req? = null): Row {
    val lid = long_(list["id"])!!
    val uid = long_(user["id"])!!
    val rows = items.all { long_(it["list_id"]) == lid && !snoozed(it) }
    val done = rows.count { truthy(it["checked"]) }
    val open = rows.size - done
    val owner = users.any(list["owner_id"])
    val memberList = mutableListOf<Any?>()
    owner?.let { memberList += J.obj("user_id" to it["id"], "role" to "owner", "color" to it["color"], "display_name" to it["display_name"]) }
    for (m in members.all { long_(it["list_id"]) == lid && long_(it["user_id"]) != long_(list["owner_id"]) }) {
        val u = users.live(m["user_id"]) ?: continue
        memberList += J.obj("user_id" to u["id"], "role" to m["role"], "color" to u["color"], "display_name" to u["display_name"])
    }
    val out = Store.pub(list)!!
    out.remove("digest")
    out.putAll(J.obj(
        "role" to roleOf(list, user), "open" to open.toLong(), "done" to done.toLong(), "total" to rows.size.toLong(),
        "progress" to if (rows.isEmpty()) 0L else (done * 100L / rows.size),
        "members" to memberList, "hidden" to (a(list["_hidden"])?.any { long_(it) == uid } == true),
        "lock_on" to truthy(list["lock_on"]), "locked" to (req != null && lockedFor(list, req)),
        "can_manage" to canManage(list, user), "owner_kind" to owner?.get("kind"),
        "owner" to owner?.let { J.obj("id" to it["id"], "display_name" to it["display_name"]) },
        // A list of no custom type sends no features, so the client goes by its kind.
        "features" to a(list["features"]), "type" to null,
        "added_push" to (o(list["_push"])?.get(uid.toString()) ?: list["added_push_default"] ?: false),
    ))
    return out
}

/** The list page: list, items (with a routine's missed ones), sections, repeats, snoozed items and the day it is for the reader. */
fun Store.page(list: Row, user: Row, req: Req): Row {
    val lid = long_(list["id"])!!
    materializeChores(list, user)
    val all = items.children("list_id", lid)
    all.forEach { wake(it) }
    val snoozedRows = all.filter { snoozed(it) }.sortedBy { it["snoozed_until"].toString() }
    return J.obj(
        "list" to summary(list, user, req),
        "items" to (all.filter { !snoozed(it) } + missedOf(lid)).map { Store.pub(it) }.toMutableList(),
        "sections" to sections.children("list_id", lid).map { Store.pub(it) }.toMutableList(),
        "chores" to chores.all { long_(it["list_id"]) == lid }.map { choreView(it, user) }.toMutableList(),
        "snoozed" to snoozedRows.map { Store.pub(it) }.toMutableList(),
        "digest" to (o(o(list["_digest"])?.get(user["id"].toString())) ?: J.obj("enabled" to false, "hour" to 7L)),
        "today" to today(user).toString(),
        "timezone" to zone(user).id,
        "lock_on" to truthy(list["lock_on"]),
        "locked" to false,
        "rollover" to rolloverOf(list, user),
        "tidy" to tidyOf(list, user),
        "sort" to J.obj("learned" to J.clone(list["_learned"] ?: mutableListOf<Any?>())),
    )
}

/** Auto-sort learns from a move: the item's words go with the key of the section it moved to ("" out of one),
 *  each replacing what that word had learned before. */
fun Store.learn(list: Row, text: Any?, sectionId: Long?) {
    val key = AutoSort.key(s(sections.live(sectionId)?.get("name")))
    val words = AutoSort.learnWords(s(text))
    val kept = (a(list["_learned"]) ?: mutableListOf()).filter { s(o(it)?.get("w")) !in words }
    list["_learned"] = (kept + words.map { J.obj("w" to it, "s" to key) }).toMutableList()
}

/** A new list with its owner's membership. */
fun Store.newList(uid: Long, clientId: String?, fields: Map<String, Any?>): Row {
    val l = lists.create(uid, clientId, J.obj(
        "name" to "", "kind" to "todo", "icon" to null, "color" to null, "owner_id" to uid, "archived" to false,
        "archived_at" to null, "tidy" to false, "plan" to false, "autosort" to true, "manual" to false, "lock_on" to false,
        "type_id" to null, "features" to null, "added_push_default" to false,
    ).apply { putAll(fields) })
    val lid = long_(l["id"])!!
    val owner = long_(l["owner_id"])!!
    if (memberRow(lid, owner) == null) members.create(uid, null, J.obj("list_id" to lid, "user_id" to owner, "role" to "owner"))
    if (owner != uid && memberRow(lid, uid) == null) members.create(uid, null, J.obj("list_id" to lid, "user_id" to uid, "role" to "editor"))
    return l
}

private fun Store.userOrder(user: Row, rows: List<Row>): List<Row> {
    val order = a(user["_list_order"])?.mapNotNull { long_(it) } ?: emptyList()
    return rows.withIndex().sortedWith(compareBy({ order.indexOf(long_(it.value["id"])).let { i -> if (i < 0) Int.MAX_VALUE else i } }, { it.index }))
        .map { it.value }
}

fun Router.listRoutes() {
    get("/api/lists") { r ->
        val s = r.store
        val me = r.me
        val visible = s.lists.all { s.roleOf(it, me) != null }
        // Today's repeats count in the summaries too.
        visible.filter { !truthy(it["archived"]) }.forEach { s.materializeChores(it, me) }
        val archived = r.query["archived"] == "1"
        val shown = s.userOrder(me, visible.filter { truthy(it["archived"]) == archived })
        val mine = shown.filter { l -> long_(s.users.any(l["owner_id"])?.get("household_id")) == long_(me["household_id"]) }
        J.obj(
            "lists" to mine.map { s.summary(it, me, r) }.toMutableList(),
            "shared_with_me" to (shown - mine.toSet()).map { s.summary(it, me, r) }.toMutableList(),
            "people" to s.peopleOf(me).map { Store.pub(it) }.toMutableList(),
            "archived_count" to visible.count { truthy(it["archived"]) }.toLong(),
        )
    }
    post("/api/lists") { r ->
        val s = r.store
        val name = Offline.cleanName(r.body["name"]).ifEmpty { fail(400, "Name your list") }
        val owner = long_(r.body["owner_id"])?.let { oid ->
            val o = s.users.live(oid)?.takeIf { long_(it["household_id"]) == long_(r.me["household_id"]) } ?: fail(400, "Unknown owner")
            if (oid != r.uid && !truthy(r.me["is_parent"])) fail(403, "Only a parent can make a list for someone else.")
            long_(o["id"])
        } ?: r.uid
        val kind = r.str("kind")?.takeIf { it in KINDS } ?: "todo"
        val l = s.newList(r.uid, r.str("client_id"), J.obj("name" to name, "kind" to kind, "icon" to r.str("icon"),
            "color" to r.str("color"), "owner_id" to owner, "type_id" to long_(r.body["type_id"])))
        val people = s.peopleOf(r.me).mapNotNull { long_(it["id"]) }.toSet()
        for (uid in (a(r.body["share"]) ?: mutableListOf()).mapNotNull { long_(it) ?: long_(o(it)?.get("user_id")) }) {
            if (uid in people && s.memberRow(long_(l["id"])!!, uid) == null)
                s.members.create(r.uid, null, J.obj("list_id" to l["id"], "user_id" to uid, "role" to "editor"))
        }
        s.listChange(long_(l["id"])!!, "list.created")
        J.obj("list" to s.summary(l, r.me, r))
    }
    get("/api/lists/{id}") { r ->
        val l = r.list()
        if (r.store.lockedFor(l, r)) fail(423, "This list is locked.", "code" to "locked")
        r.store.page(l, r.me, r)
    }
    patch("/api/lists/{id}") { r ->
        val s = r.store
        val l = r.list(manage = true)
        if (r.body.containsKey("name")) r.body["name"] = Offline.cleanName(r.body["name"]).ifEmpty { fail(400, "Name your list") }
        if (r.body.containsKey("kind") && r.str("kind") !in KINDS) fail(400, "Unknown list kind")
        if (r.body.containsKey("archived")) {
            r.body["archived"] = truthy(r.body["archived"])
            r.body["archived_at"] = if (truthy(r.body["archived"])) s.isoNow() else null
        }
        s.lists.patch(l, r.body, listOf("name", "archived", "archived_at", "tidy", "added_push_default", "kind", "type_id",
            "icon", "color", "autosort", "plan"))
        s.listChange(long_(l["id"])!!, "list.updated")
        J.obj("ok" to true, "list" to s.summary(l, r.me, r))
    }
    delete("/api/lists/{id}") { r ->
        val s = r.store
        val l = r.list(manage = true)
        val lid = long_(l["id"])!!
        val count = s.items.all { long_(it["list_id"]) == lid }.size
        s.lists.delete(l, r.uid)
        s.trash.create(r.uid, null, J.obj("kind" to "list", "ref_id" to lid, "list_id" to lid, "name" to l["name"],
            "list_name" to null, "items" to count.toLong(), "by" to r.me["display_name"], "at" to s.now(),
            "size" to J.str(l).length.toLong(), "_aud" to s.audience(lid).toMutableList()))
        s.listChange(lid, "list.deleted")
        J.obj("ok" to true, "deleted" to lid, "undo" to J.obj("list_id" to lid, "until" to Offline.iso(s.now() + 30L * 86_400_000)))
    }
    post("/api/lists/{id}/undelete") { r ->
        val s = r.store
        val l = r.list(manage = true, deleted = true)
        s.restoreList(l)
        J.obj("ok" to true, "list" to s.summary(l, r.me, r))
    }
    put("/api/lists/order") { r ->
        r.me["_list_order"] = (a(r.body["ids"]) ?: fail(400, "ids needed")).mapNotNull { long_(it) }.toMutableList()
        r.store.change("lists.order", J.obj(), listOf(r.uid))
        J.obj("ok" to true)
    }
    put("/api/lists/{id}/hide") { r -> r.store.setHidden(r, r.list(), true) }
    delete("/api/lists/{id}/hide") { r -> r.store.setHidden(r, r.list(), false) }
    put("/api/lists/{id}/lock") { r ->
        val l = r.list(manage = true)
        l["lock_on"] = truthy(r.body["on"])
        r.store.listChange(long_(l["id"])!!, "list.updated")
        J.obj("ok" to true, "lock_on" to l["lock_on"])
    }
    put("/api/lists/{id}/digest") { r ->
        val l = r.list()
        val hour = (long_(r.body["hour"]) ?: 7L).coerceIn(0L, 23L)
        val d = perUser(l, "_digest")
        d[r.uid.toString()] = J.obj("enabled" to truthy(r.body["enabled"]), "hour" to hour)
        r.store.change("list.updated", J.obj("list_id" to l["id"]), listOf(r.uid))
        J.obj("ok" to true, "digest" to d[r.uid.toString()])
    }
    post("/api/lists/{id}/plan") { r ->
        val l = r.list(manage = true)
        l["plan"] = truthy(r.body["plan"])
        r.store.listChange(long_(l["id"])!!, "list.updated")
        J.obj("ok" to true)
    }
    delete("/api/lists/{id}/autosort/learned") { r ->
        val l = r.list(write = true)
        l.remove("_learned")
        J.obj("ok" to true)
    }
    put("/api/notifications/lists/{id}") { r ->
        val l = r.list()
        val me = r.uid.toString()
        val mine = { key: String -> perUser(perUser(l, key), me) }
        // Each choice sent (added_push, daily_<channel>, remind_<channel>) is kept; keys left out keep theirs.
        for ((k, v) in r.body) when {
            k == "added_push" -> perUser(l, "_push")[me] = truthy(v)
            k == "daily_email" -> mine("_digest").apply { putIfAbsent("hour", 7L) }["enabled"] = truthy(v)
            k.startsWith("daily_") || k.startsWith("remind_") -> mine("_notif")[k] = truthy(v)
        }
        r.store.change("list.updated", J.obj("list_id" to l["id"]), listOf(r.uid))
        J.obj("ok" to true)
    }
    put("/api/lists/{id}/members") { r ->
        val s = r.store
        val l = r.list(manage = true)
        val lid = long_(l["id"])!!
        val uid = long_(r.body["user_id"]) ?: fail(400, "Who?")
        val role = r.str("role")?.takeIf { it == "editor" || it == "viewer" } ?: fail(400, "Role is editor or viewer")
        if (uid == long_(l["owner_id"])) fail(400, "The owner's role can't change.")
        val row = s.memberRow(lid, uid)
        if (row == null) {
            if (s.peopleOf(r.me).none { long_(it["id"]) == uid }) fail(404, "Not one of your people")
            s.members.create(r.uid, null, J.obj("list_id" to lid, "user_id" to uid, "role" to role))
        } else row["role"] = role
        s.listChange(lid, "list.members")
        J.obj("ok" to true, "list" to s.summary(l, r.me, r))
    }
    delete("/api/lists/{id}/members/{uid}") { r ->
        val s = r.store
        val l = r.list()
        val lid = long_(l["id"])!!
        val uid = r.id("uid")
        if (uid == long_(l["owner_id"])) fail(400, "The owner can't leave. Delete the list instead.")
        if (uid != r.uid && !s.canManage(l, r.me)) fail(403, "Only the list's owner can do that.")
        val row = s.memberRow(lid, uid) ?: fail(404, "Not on this list")
        val before = s.audience(lid)
        s.members.rows.remove(long_(row["id"]))
        // Unpin it for whoever left.
        s.pins.all { it["kind"] == "list" && long_(it["ref_id"]) == lid && long_(it["user_id"]) == uid }.forEach { s.pins.delete(it, r.uid) }
        s.listChange(lid, "list.members", extra = before)
        J.obj("ok" to true)
    }
    post("/api/lists/{id}/invite") { r ->
        val s = r.store
        val l = r.list(manage = true)
        val lid = long_(l["id"])!!
        val email = r.str("email")?.lowercase()?.takeIf { '@' in it } ?: fail(400, "That email doesn't look right")
        val role = if (r.str("role") == "viewer") "viewer" else "editor"
        val known = s.userByEmail(email)
        if (known != null) {
            val uid = long_(known["id"])!!
            if (s.roleOf(l, known) == null) s.members.create(r.uid, null, J.obj("list_id" to lid, "user_id" to uid, "role" to role))
            s.listChange(lid, "list.members")
            return@post J.obj("ok" to true, "added" to true)
        }
        s.invite(r.me, email, "people", lid, role)
        J.obj("ok" to true, "added" to false)
    }
}

fun Store.restoreList(l: Row) {
    lists.restore(l)
    val lid = long_(l["id"])!!
    trash.all { it["kind"] == "list" && long_(it["ref_id"]) == lid }.forEach { trash.rows.remove(long_(it["id"])) }
    listChange(lid, "list.restored")
}

private fun Store.setHidden(r: Req, l: Row, on: Boolean): Row {
    val hidden = (a(l["_hidden"]) ?: mutableListOf()).mapNotNull { long_(it) }.toMutableSet()
    if (on) hidden += r.uid else hidden -= r.uid
    l["_hidden"] = hidden.toMutableList<Any?>()
    change("list.updated", J.obj("list_id" to l["id"]), listOf(r.uid))
    return J.obj("ok" to true, "hidden" to on)
}
