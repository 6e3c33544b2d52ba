// Stand-in for the app's real backend, used for development and tests.
// The people and household management, kids, stars and rewards, countdowns, invitations.
//
// A kid's username/password and app lock are stored (server-side keys, never sent); the kid signs
// in with that username and password at /api/auth/login (Auth.kt); nothing unlocks with the lock here.
package com.obbetro.stubs

import com.obbetro.shared.J
import com.obbetro.shared.Offline
import com.obbetro.shared.long_
import com.obbetro.shared.s
import com.obbetro.shared.truthy
import java.time.Instant
import java.time.LocalDate

private fun Store.prefs() = t("people_prefs")      // {owner_id, person_id, hidden, kids_visible}
private fun Store.rewards() = t("rewards")         // {household_id, title, cost, kid_id}
private fun Store.cashIns() = t("star_cash_ins")   // {kid_id, stars (negative), label, day}
private fun Store.countdowns() = t("countdowns")
private fun Store.bell() = t("notifications")      // {user_id, title, body, url}

/** Puts a line in [uid]'s Bell. */
fun Store.notify(uid: Long, title: String, body: String? = null, url: String? = null) {
    bell().create(null, null, J.obj("user_id" to uid, "title" to title, "body" to body, "url" to url))
    change("notification.created", J.obj(), listOf(uid))
}

private fun Store.linksOf(a: Long, b: Long): List<Row> = links.all { setOf(long_(it["a"]), long_(it["b"])) == setOf(a, b) }

private fun Store.pref(owner: Long, pid: Long): Row? =
    prefs().all { long_(it["owner_id"]) == owner && long_(it["person_id"]) == pid }.firstOrNull()

private fun Store.setPref(owner: Long, pid: Long, k: String, v: Boolean) {
    (pref(owner, pid) ?: prefs().create(owner, null, J.obj("owner_id" to owner, "person_id" to pid)))[k] = v
    touched()
}

/** A person as [me] sees them: in my household or connected, hidden by me, seen by my kids. */
private fun Store.personView(me: Row, p: Row): Row {
    val uid = long_(me["id"])!!
    val pid = long_(p["id"])!!
    val home = long_(p["household_id"]) == long_(me["household_id"])
    val pr = pref(uid, pid)
    return Store.pub(p)!!.apply {
        put("in_household", home)
        put("linked", linksOf(uid, pid).isNotEmpty())
        put("hidden", truthy(pr?.get("hidden")))
        put("kids_visible", pr?.get("kids_visible")?.let { truthy(it) } ?: home)
    }
}

/** Someone [me] shares with (never me); anyone else is a 404. */
private fun Req.person(): Row {
    val pid = id()
    return store.peopleOf(me).firstOrNull { long_(it["id"]) == pid && pid != uid } ?: fail(404, "Not found")
}

private fun Store.inviteView(inv: Row): Row = J.obj(
    "id" to inv["id"], "email" to inv["email"], "lane" to inv["lane"],
    "inviter" to users.live(inv["inviter_id"])?.get("display_name"),
    "household" to households.live(inv["household_id"])?.get("name"),
    "list" to lists.live(inv["list_id"])?.let { J.obj("id" to it["id"], "name" to it["name"]) },
    "expires_at" to Offline.iso(long_(inv["expires_at"])!!),
)

private fun Store.incoming(me: Row): List<Row> =
    invites.all { it["email"] == me["email"] && it["status"] == "pending" && (long_(it["expires_at"]) ?: 0L) > now() }

/** The other households [me] is in through a connection, with a name to show. */
private fun Store.memberships(me: Row): List<Row> {
    val uid = long_(me["id"])!!
    return links.all { long_(it["a"]) == uid || long_(it["b"]) == uid }
        .mapNotNull { users.live(if (long_(it["a"]) == uid) it["b"] else it["a"]) }
        .filter { long_(it["household_id"]) != long_(me["household_id"]) }
        .distinctBy { long_(it["household_id"]) }
        .mapNotNull { o -> households.live(o["household_id"])?.let { h ->
            J.obj("id" to h["id"], "name" to (s(h["name"]) ?: "${o["display_name"]}'s Group"))
        } }
}

/** A kid of the caller's household, for a parent of it; anyone else is refused. */
private fun Req.kid(): Row {
    val k = store.users.live(id()) ?: fail(404, "Not found")
    if (k["kind"] != "child" || !truthy(me["is_parent"]) || long_(k["household_id"]) != long_(me["household_id"]))
        fail(403, "Only a parent in the household can do that.")
    return k
}

private fun dayOf(iso: Any?, user: Row?, s: Store): String? =
    Offline.parseIsoMs(s(iso))?.let { Instant.ofEpochMilli(it).atZone(s.zone(user)).toLocalDate().toString() }

/**
 * Every star entry of [kid], newest first: +1 for each starred to-do or responsibility the kid
 * ticked off, and each cash-in with its (negative) cost.
 */
private fun Store.starEntries(kid: Row): List<Row> {
    val kidId = long_(kid["id"])
    val earned = items.all { long_(it["checked_by"]) == kidId && truthy(it["checked"]) && (truthy(it["star"]) || it["chore_id"] != null) }
        .map { J.obj("stars" to 1L, "kind" to "earn", "label" to it["text"], "day" to dayOf(it["checked_at"], kid, this), "at" to it["checked_at"]) }
    val spent = cashIns().all { long_(it["kid_id"]) == kidId }
        .map { J.obj("stars" to it["stars"], "kind" to "redeem", "label" to it["label"], "day" to it["day"], "at" to it["created_at"]) }
    return (earned + spent).sortedByDescending { s(it["at"]).orEmpty() }
}

/** (current streak, best streak) in days with a star; the current one may end yesterday. */
fun streaks(days: Set<LocalDate>, today: LocalDate): Pair<Long, Long> {
    var d = if (today in days) today else today.minusDays(1)
    var streak = 0L
    while (d in days) { streak++; d = d.minusDays(1) }
    var best = 0L
    for (x in days) if (x.minusDays(1) !in days) {
        var n = 0L
        var y = x
        while (y in days) { n++; y = y.plusDays(1) }
        best = maxOf(best, n)
    }
    return streak to best
}

private fun Store.rewardsFor(kid: Row): List<Row> = rewards().all {
    long_(it["household_id"]) == long_(kid["household_id"]) && (it["kid_id"] == null || long_(it["kid_id"]) == long_(kid["id"]))
}.sortedBy { long_(it["cost"]) ?: 0L }

private fun Store.balance(kid: Row): Long = starEntries(kid).sumOf { long_(it["stars"]) ?: 0L }

/** One kid's card on the Stars screen. */
private fun Store.kidStars(kid: Row): Row {
    val entries = starEntries(kid)
    val bal = entries.sumOf { long_(it["stars"]) ?: 0L }
    val today = today(kid)
    val (streak, best) = streaks(entries.filter { it["kind"] == "earn" }.mapNotNull { dateOf(it["day"]) }.toSet(), today)
    val due = items.all {
        it["chore_id"] != null && it["occurrence_date"] == today.toString() && lists.live(it["list_id"])?.let { l -> roleOf(l, kid) != null } == true
    }
    val mine = rewardsFor(kid).map { Store.pub(it)!! }
    return J.obj(
        "id" to kid["id"], "display_name" to kid["display_name"], "color" to kid["color"], "stars" to bal,
        "streak" to streak, "best" to best, "today_done" to due.count { truthy(it["checked"]) }.toLong(), "today_total" to due.size.toLong(),
        "rewards" to mine.toMutableList(), "next" to mine.firstOrNull { (long_(it["cost"]) ?: 0L) > bal },
        "ready" to mine.filter { (long_(it["cost"]) ?: 0L) <= bal }.toMutableList(),
    )
}

private fun Req.parent(): Row = if (truthy(me["is_parent"])) me else fail(403, "Only a parent can do that.")

private fun Req.reward(): Row = store.rewards().live(id())?.takeIf { long_(it["household_id"]) == long_(parent()["household_id"]) }
    ?: fail(404, "Not found")

private fun Req.rewardFields(): Row {
    val f = J.obj()
    if (body.containsKey("title") || method == "POST") f["title"] = str("title") ?: fail(400, "Name the reward")
    if (body.containsKey("cost") || method == "POST")
        f["cost"] = long_(body["cost"])?.takeIf { it in 1..10_000 } ?: fail(400, "Stars needed is 1 to 10000")
    return f
}

private val CD_FIELDS = listOf("name", "on_date", "at_time", "emoji", "yearly", "share", "list_id", "kind", "since_date",
    "preset", "who", "place", "note", "remind_min", "tz")

private fun Store.cdSees(c: Row, me: Row): Boolean = when (c["share"]) {
    "me" -> long_(c["created_by"]) == long_(me["id"])
    "list" -> lists.live(c["list_id"])?.let { roleOf(it, me) != null } == true
    else -> long_(c["household_id"]) == long_(me["household_id"])
}

private fun Store.cdView(c: Row, me: Row): Row = Store.pub(c)!!.apply {
    put("mine", long_(c["created_by"]) == long_(me["id"]))
    put("added_by", users.any(c["created_by"])?.get("display_name"))
    put("list_name", lists.live(c["list_id"])?.get("name"))
}

/** Checks a countdown write: a name, a real date, and a list the caller sees when shared to one. */
private fun Req.checkCountdown(c: Row?) {
    if (c == null || body.containsKey("name")) body["name"] = Offline.cleanName(body["name"]).ifEmpty { fail(400, "Type a name for the countdown") }
    if (c == null || body.containsKey("on_date"))
        if (runCatching { LocalDate.parse(s(body["on_date"])) }.isFailure) fail(400, "Pick a valid date")
    if ((body["share"] ?: c?.get("share")) == "list" && store.lists.live(body["list_id"] ?: c?.get("list_id"))?.let { store.roleOf(it, me) } == null)
        fail(404, "List not found")
}

private fun Req.countdown(deleted: Boolean = false): Row =
    (if (deleted) store.countdowns().any(id()) else store.countdowns().live(id()))?.takeIf { store.cdSees(it, me) } ?: fail(404, "Not found")

fun Router.peopleRoutes() {
    // People and the household: the one read the People screen makes.
    get("/api/people") { r ->
        val s = r.store
        val home = long_(r.me["household_id"])
        val others = s.peopleOf(r.me).filter { long_(it["id"]) != r.uid }
        J.obj(
            "household" to Store.pub(s.households.live(home)),
            "people" to others.filter { !(it["kind"] == "child" && long_(it["household_id"]) == home) }.map { s.personView(r.me, it) }.toMutableList(),
            "kids" to others.filter { it["kind"] == "child" && long_(it["household_id"]) == home }.map { Store.pub(it) }.toMutableList(),
            "invites" to s.invites.all { long_(it["inviter_id"]) == r.uid && it["status"] == "pending" && it["list_id"] == null }
                .map { s.inviteView(it) }.toMutableList(),
            "incoming" to s.incoming(r.me).map { s.inviteView(it) }.toMutableList(),
            "memberships" to s.memberships(r.me).toMutableList(),
        )
    }
    post("/api/people/invites/{id}/cancel") { r ->
        val inv = r.store.invites.live(r.id())?.takeIf { long_(it["inviter_id"]) == r.uid && it["status"] == "pending" } ?: fail(404, "Not found")
        inv["status"] = "canceled"
        r.store.accountChange(r.me, "people.updated")
        J.obj("ok" to true)
    }
    get("/api/people/incoming") { r -> J.obj("invites" to r.store.incoming(r.me).map { r.store.inviteView(it) }.toMutableList()) }
    post("/api/people/incoming/{id}/accept") { r ->
        val s = r.store
        val inv = s.incoming(r.me).firstOrNull { long_(it["id"]) == r.id() } ?: fail(404, "This invitation is no longer valid.")
        s.accept(inv, r.me)
        long_(inv["inviter_id"])?.let { s.notify(it, "${r.me["display_name"]} accepted your invitation", null, "#/people") }
        J.obj("ok" to true, "list_id" to inv["list_id"])
    }
    post("/api/people/incoming/{id}/decline") { r ->
        val s = r.store
        val inv = s.incoming(r.me).firstOrNull { long_(it["id"]) == r.id() } ?: fail(404, "This invitation is no longer valid.")
        inv["status"] = "declined"
        long_(inv["inviter_id"])?.let { s.notify(it, "${r.me["display_name"]} declined your invitation") }
        s.accountChange(r.me, "people.updated")
        J.obj("ok" to true)
    }
    // Removes a connection; a parent removes a household member (a kid's account goes, an adult
    // gets a household of their own).
    delete("/api/people/{id}") { r ->
        val s = r.store
        val p = r.person()
        val pid = long_(p["id"])!!
        val ls = s.linksOf(r.uid, pid)
        when {
            ls.isNotEmpty() -> ls.forEach { s.links.delete(it, r.uid) }
            long_(p["household_id"]) == long_(r.me["household_id"]) && truthy(r.me["is_parent"]) ->
                if (p["kind"] == "child") s.users.delete(p, r.uid) else p["household_id"] = s.newHousehold(null, pid)["id"]
            else -> fail(403, "You can't remove that person.")
        }
        s.accountChange(r.me, "people.updated")
        s.accountChange(p, "people.updated")
        J.obj("ok" to true)
    }
    delete("/api/households/{id}/membership") { r ->
        val s = r.store
        val hid = r.id()
        if (hid == long_(r.me["household_id"])) fail(400, "That's your own household.")
        val ls = s.links.all { l ->
            val other = when (r.uid) { long_(l["a"]) -> l["b"]; long_(l["b"]) -> l["a"]; else -> null }
            other != null && long_(s.users.live(other)?.get("household_id")) == hid
        }
        if (ls.isEmpty()) fail(404, "Not found")
        ls.forEach { s.links.delete(it, r.uid) }
        s.accountChange(r.me, "people.updated")
        J.obj("ok" to true)
    }
    put("/api/people/{id}/hidden") { r ->
        val p = r.person()
        r.store.setPref(r.uid, long_(p["id"])!!, "hidden", truthy(r.body["hidden"]))
        J.obj("ok" to true, "person" to r.store.personView(r.me, p))
    }
    put("/api/people/{id}/kids") { r ->
        val p = r.person()
        r.parent()
        r.store.setPref(r.uid, long_(p["id"])!!, "kids_visible", truthy(r.body["visible"]))
        J.obj("ok" to true, "person" to r.store.personView(r.me, p))
    }
    get("/api/people/hidden") { r ->
        val s = r.store
        J.obj("people" to s.peopleOf(r.me).filter { long_(it["id"]) != r.uid && truthy(s.pref(r.uid, long_(it["id"])!!)?.get("hidden")) }
            .map { s.personView(r.me, it) }.toMutableList())
    }

    // A kid's username/password and app lock, set by a parent.
    get("/api/users/{id}/kid-login") { r -> J.obj("username" to r.kid()["_login_user"]) }
    put("/api/users/{id}/kid-login") { r ->
        val k = r.kid()
        val user = r.str("username")?.lowercase() ?: fail(400, "Type a username")
        val pw = s(r.body["password"])?.takeIf { it.isNotBlank() } ?: fail(400, "Type a password")
        if (r.store.users.all { it["_login_user"] == user && it !== k }.isNotEmpty()) fail(409, "That username is taken")
        k["_login_user"] = user
        r.store.setPassword(k, pw)
        r.store.touched()
        J.obj("ok" to true, "username" to user)
    }
    delete("/api/users/{id}/kid-login") { r ->
        val k = r.kid()
        k.remove("_login_user"); k.remove("_pw")
        r.store.touched()
        J.obj("ok" to true)
    }
    get("/api/users/{id}/app-lock") { r ->
        val k = r.kid()
        J.obj("on" to (k["_lock_pass"] != null), "delay_sec" to k["_lock_delay"], "set_by" to k["_lock_by"])
    }
    put("/api/users/{id}/app-lock") { r ->
        val k = r.kid()
        val pass = r.str("passcode")?.takeIf { it.length >= 4 && it.all(Char::isDigit) } ?: fail(400, "Use at least 4 digits")
        k["_lock_pass"] = pass
        k["_lock_delay"] = long_(r.body["delay_sec"]) ?: 0L
        k["_lock_by"] = r.uid
        r.store.touched()
        J.obj("ok" to true, "on" to true)
    }
    delete("/api/users/{id}/app-lock") { r ->
        val k = r.kid()
        listOf("_lock_pass", "_lock_delay", "_lock_by").forEach { k.remove(it) }
        r.store.touched()
        J.obj("ok" to true, "on" to false)
    }

    // Stars: a kid sees their own; an adult sees the household's kids and its rewards.
    get("/api/stars") { r ->
        val s = r.store
        val kids = if (r.me["kind"] == "child") listOf(r.me) else s.householdOf(r.me).filter { it["kind"] == "child" }
        J.obj("kids" to kids.map { s.kidStars(it) }.toMutableList(),
            "rewards" to s.rewards().all { long_(it["household_id"]) == long_(r.me["household_id"]) }.map { Store.pub(it) }.toMutableList())
    }
    get("/api/stars/{kid}/history") { r ->
        val kid = r.store.users.live(r.id("kid"))?.takeIf { it["kind"] == "child" && long_(it["household_id"]) == long_(r.me["household_id"]) }
            ?: fail(404, "Not found")
        J.obj("history" to r.store.starEntries(kid).toMutableList())
    }
    post("/api/stars/rewards") { r ->
        val s = r.store
        val f = r.rewardFields()
        f["household_id"] = r.parent()["household_id"]
        f["kid_id"] = long_(r.body["kid_id"])?.also { id ->
            s.users.live(id)?.takeIf { it["kind"] == "child" && long_(it["household_id"]) == long_(r.me["household_id"]) } ?: fail(404, "Not found")
        }
        val row = s.rewards().create(r.uid, r.str("client_id"), f)
        s.accountChange(r.me, "stars.updated")
        J.obj("reward" to Store.pub(row))
    }
    put("/api/stars/rewards/{id}") { r ->
        val row = r.reward()
        r.store.rewards().patch(row, r.rewardFields(), listOf("title", "cost"))
        r.store.accountChange(r.me, "stars.updated")
        J.obj("reward" to Store.pub(row))
    }
    delete("/api/stars/rewards/{id}") { r ->
        r.store.rewards().delete(r.reward(), r.uid)
        r.store.accountChange(r.me, "stars.updated")
        J.obj("ok" to true)
    }
    post("/api/stars/{kid}/redeem") { r ->
        val s = r.store
        r.parent()
        val kid = s.users.live(r.id("kid"))?.takeIf { it["kind"] == "child" && long_(it["household_id"]) == long_(r.me["household_id"]) }
            ?: fail(404, "Not found")
        val rw = s.rewardsFor(kid).firstOrNull { long_(it["id"]) == long_(r.body["reward_id"]) } ?: fail(404, "Not found")
        val cost = long_(rw["cost"]) ?: 0L
        val bal = s.balance(kid)
        if (cost > bal) fail(400, "${kid["display_name"]} needs ${cost - bal} more stars")
        s.cashIns().create(r.uid, null, J.obj("kid_id" to kid["id"], "stars" to -cost, "label" to rw["title"], "day" to s.today(kid).toString()))
        s.notify(long_(kid["id"])!!, "${rw["title"]}: enjoy!", "$cost stars cashed in", "#/stars")
        s.accountChange(kid, "stars.updated")
        J.obj("ok" to true, "stars" to bal - cost)
    }

    // Countdowns, shared with the family (default), just me, or a list's people.
    get("/api/countdowns") { r ->
        val s = r.store
        J.obj("countdowns" to s.countdowns().all { s.cdSees(it, r.me) }.map { s.cdView(it, r.me) }.toMutableList(), "kinds" to true)
    }
    post("/api/countdowns") { r ->
        val s = r.store
        r.checkCountdown(null)
        val f = J.obj("household_id" to r.me["household_id"], "share" to "family", "tz" to r.me["timezone"])
        for (k in CD_FIELDS) if (r.body.containsKey(k)) f[k] = J.clone(r.body[k])
        val row = s.countdowns().create(r.uid, r.str("client_id"), f)
        s.accountChange(r.me, "countdowns.updated")
        J.obj("countdown" to s.cdView(row, r.me))
    }
    patch("/api/countdowns/{id}") { r ->
        val row = r.countdown()
        r.checkCountdown(row)
        r.store.countdowns().patch(row, r.body, CD_FIELDS)
        r.store.accountChange(r.me, "countdowns.updated")
        J.obj("countdown" to r.store.cdView(row, r.me))
    }
    delete("/api/countdowns/{id}") { r ->
        val row = r.countdown()
        r.store.countdowns().delete(row, r.uid)
        r.store.accountChange(r.me, "countdowns.updated")
        J.obj("ok" to true, "undo" to J.obj("id" to row["id"]))
    }
    post("/api/countdowns/{id}/restore") { r ->
        val row = r.countdown(deleted = true)
        r.store.countdowns().restore(row)
        r.store.accountChange(r.me, "countdowns.updated")
        J.obj("countdown" to r.store.cdView(row, r.me))
    }

    // The Bell: my notifications, newest first, and the invitations waiting for me; the
    // notification centre reads its channels from the same answer.
    get("/api/notifications") { r ->
        val s = r.store
        s.notifCentre(r.me) + J.obj("notifications" to s.bell().all { long_(it["user_id"]) == r.uid }.sortedByDescending { long_(it["id"]) }.take(50)
            .map { Store.pub(it) }.toMutableList(), "invites" to s.incoming(r.me).map { s.inviteView(it) }.toMutableList())
    }
}
