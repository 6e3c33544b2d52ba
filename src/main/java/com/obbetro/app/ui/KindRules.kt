package com.obbetro.app.ui

import com.obbetro.shared.J
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy

// List-kind rules: names, what a list does, the switch allow-lists, and the create,
// switch and share request bodies. No state.
object KindRules {
    // The built-in list kinds a user can create, each with its display name and description.
    val KINDS = linkedMapOf(
        "todo" to Pair("To-do", "Tasks you can sort into days or sections, with dates, reminders, steps and estimated times."),
        "grocery" to Pair("Grocery", "Anyone on it can add or edit items anytime. At the store, tap Start shopping to tick things off."),
        "binder" to Pair("Binder", "Folders & info pages, no tick boxes. Keep phones, accounts, cars or anything else in folders inside folders."),
        "vacation" to Pair("Travelogue & Memories", "Every trip in one place: countries, days, who went, flights and what they cost. No tick boxes."),
        "decision" to Pair("Decisions", "Questions you answer together: options, votes and comments, and the answer stays on the list."),
        "chores" to Pair("Responsibilities", "Jobs that repeat on the days you pick, like making your bed. Kids earn a star for each one."),
        "crew" to Pair("Crew pay", "Grown-ups only. Track who worked which days, day rates, advances, and what you owe at payday."),
        "shifts" to Pair("Shifts", "A shared colour-coded calendar of who works when, with rotations, swaps, hours and pay.")
    )

    // Feature keys and their display labels, in the order featText lists them.
    private val FEATS = listOf(
        "sections" to "Sections",
        "qty" to "Quantities",
        "steps" to "Steps inside an item",
        "links" to "Links",
        "due" to "Due dates and reminders",
        "repeat" to "Repeats",
        "assign" to "Assign to someone",
        "shop" to "Shopping mode",
        "stars" to "Stars for kids",
        "keepdone" to "Keep ticked items"
    )

    // Capitalise the first letter of each -/space separated word for display:
    // "shopping mode" becomes "Shopping Mode".
    fun title(s: String): String =
        s.replace(Regex("(^|[\\s-])([a-z])")) { m -> m.groupValues[1] + m.groupValues[2].uppercase() }

    // A short comma-joined summary of a feature list; it shows at most three labels,
    // then "…" when there are more than three features.
    fun featText(f: List<String>): String {
        // An empty feature list reads "Plain list" rather than an empty string.
        if (f.isEmpty()) return "Plain list"
        // Labels come out in FEATS order, not the order of f. The ellipsis goes by the size of f
        // itself, so keys not in FEATS still count toward "more than three".
        return FEATS.filter { f.contains(it.first) }.map { it.second }
            .take(3).joinToString(", ") + if (f.size > 3) "\u2026" else ""
    }

    // Kinds offered on create: every kind, except Crew Pay is hidden from a non-adult who
    // can't manage their own work.
    fun newKinds(user: Map<String, Any?>?): List<String> =
        KINDS.keys.filter { it != "crew" || user?.get("kind") == "adult" || truthy(user?.get("can_manage_own_work")) }

    // The name to pre-fill for a create under `k`: Vacation defaults to "Travelogue
    // & Memories", everything else gets none.
    fun defaultName(k: String): String? = if (k == "vacation") "Travelogue & Memories" else null

    // The display name for a kind, e.g. "Grocery"; a user-made type ("type:<id>") shows
    // its own name instead. Crew Pay reads "(Your Odd Jobs)" for a child.
    fun name(k: String, user: Map<String, Any?>?, types: List<Map<String, Any?>>): String =
        typeOf(k, types)?.get("name")?.toString()
            ?: if (k == "crew" && user?.get("kind") == "child") "Crew Pay (Your Odd Jobs)" else KINDS[k]?.first ?: k

    // The user-made type a "type:<id>" value points at, from the loaded types; null for
    // a built-in kind.
    fun typeOf(k: String, types: List<Map<String, Any?>>): Map<String, Any?>? =
        if (k.startsWith("type:")) types.firstOrNull { "type:" + it["id"] == k } else null

    // A type's feature keys; empty when unset.
    fun features(t: Map<String, Any?>): List<String> = a(t["features"])?.map { it.toString() } ?: emptyList()

    // A list's combined value: its user-made type as "type:<id>" if it has one, else its
    // built-in kind, defaulting to to-do.
    fun value(list: Map<String, Any?>?): String {
        // A user-made type wins over the kind. The id goes through long_ so a numeric id prints as
        // a whole number, and the raw id is used when long_ gives null.
        o(list?.get("type"))?.get("id")?.let { return "type:" + (long_(it) ?: it).toString() }
        // A list with no kind string counts as a to-do list.
        return s(list?.get("kind")) ?: "todo"
    }

    // The {kind} or {type_id} body that moves a list to `k`: a user-made type
    // ("type:<id>") goes by type_id, a built-in by kind.
    fun body(k: String): Map<String, Any?> =
        if (k.startsWith("type:")) J.obj("type_id" to k.removePrefix("type:").toLong()) else J.obj("kind" to k)

    // A list can be switched when the user can manage it and its kind is switchable;
    // kids can't switch a chores list.
    fun canChange(list: Map<String, Any?>?, kid: Boolean): Boolean {
        // A list without a kind string can never be switched.
        val kind = s(list?.get("kind")) ?: return false
        return truthy(list?.get("can_manage")) && SWITCHABLE.contains(kind) && (!kid || kind != "chores")
    }

    // The kinds a list can be switched between (kids never to chores).
    val SWITCHABLE = listOf("todo", "grocery", "chores")

    /**
     * This uses the same kid rule as canChange, so the picker offers only kinds a kid could switch
     * to.
     */
    fun changeChoices(kid: Boolean): List<String> = SWITCHABLE.filter { !kid || it != "chores" }

    // Whether this pick becomes a shopping list.
    fun shops(k: String, types: List<Map<String, Any?>>): Boolean =
        if (k.startsWith("type:")) typeOf(k, types)?.let { features(it).contains("shop") } == true else k == "grocery"

    // Confirmation text for switching a list's kind; the body warns when shopping mode
    // will be turned off.
    fun confirmTitle(to: String, user: Map<String, Any?>?, types: List<Map<String, Any?>>): String =
        "Change to ${title(name(to, user, types))}?"

    /**
     * The shopping warning shows only when canShop(list) holds and the target pick doesn't shop.
     */
    fun confirmBody(list: Map<String, Any?>?, to: String, types: List<Map<String, Any?>>): String =
        if (canShop(list) && !shops(to, types)) "Items stay, shopping mode is turned off." else "Items and sections stay."

    // The create-list body: name, type/kind, optional owner and share roles, leaving the
    // owner out of the share.
    fun createBody(name: String, k: String, ownerId: Long?, share: Map<Long, String>): Map<String, Any?> {
        val body = J.obj("name" to name.trim()).apply { putAll(if (k.startsWith("type:")) J.obj("kind" to "todo", "type_id" to k.removePrefix("type:").toLong()) else J.obj("kind" to k)) }
        // owner_id is left out entirely when there is no owner.
        ownerId?.let { body["owner_id"] = it }
        // share is always present, even as an empty list. With a null ownerId no entry is dropped,
        // since share keys are never null.
        body["share"] = share.filterKeys { it != ownerId }.map { J.obj("user_id" to it.key, "role" to it.value) }.toMutableList()
        return body
    }

    // Who may be shared onto a list: not the owner, and Crew Pay excludes children.
    fun shareVisible(m: Map<String, Any?>, ownerId: Long, k: String): Boolean =
        long_(m["id"]) != ownerId && !(k == "crew" && m["kind"] == "child")

    // Remembered share picks: the editor/viewer role per user, stored per user and kind.
    fun prefKey(me: Long?, k: String): String = "share-pref:$me:${if (k.startsWith("type:")) "t" + k.removePrefix("type:") else k}"

    /**
     * Entries with a non-numeric user key, or a role other than editor or viewer, are dropped:
     * {"5":"editor","x":"viewer","7":"owner"} gives {5=editor}. A null or unparsed string gives an
     * empty map.
     */
    fun prefDecode(s: String?): Map<Long, String> = J.parseObj(s)?.entries?.mapNotNull { (u, r) ->
        Pair(u.toLongOrNull() ?: return@mapNotNull null, s(r)?.takeIf { it == "editor" || it == "viewer" } ?: return@mapNotNull null) }?.toMap() ?: emptyMap()

    /**
     * User ids are written as string keys, which prefDecode reads back with toLongOrNull.
     */
    fun prefEncode(m: Map<Long, String>): String = J.str(J.obj(*m.map { (u, r) -> Pair(u.toString(), r) }.toTypedArray()))
}
