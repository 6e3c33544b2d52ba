package com.obbetro.app.ui

import com.obbetro.shared.a
import com.obbetro.shared.idEq
import com.obbetro.shared.num
import com.obbetro.shared.o
import com.obbetro.shared.s

/** Shopping-session permission gate and grouping helpers. */
internal object ShopRules {
    /**
     * "Other" sorts after every named category. Otherwise the order ignores case, with a
     * case-sensitive tiebreak so "fruit" and "Fruit" never compare equal and get merged by
     * toSortedMap.
     */
    val catOrder: Comparator<String> = Comparator { a, b ->
        val ao = if (a == "Other") 1 else 0; val bo = if (b == "Other") 1 else 0
        if (ao != bo) return@Comparator ao - bo
        val c = a.lowercase().compareTo(b.lowercase())
        if (c != 0) c else a.compareTo(b)
    }
    const val NO_TRIP = "Tap Start shopping to tick items off."

    fun openTrips(list: Map<String, Any?>?, trips: List<Map<String, Any?>>): List<Map<String, Any?>> {
        val lid = list?.get("id") ?: return emptyList()
        // A trip counts only while ended_at is null and its list_ids include this list. Missing
        // list_ids excludes the trip.
        return trips.filter { t -> t["ended_at"] == null && a(t["list_ids"])?.any { idEq(it, lid) } == true }
    }

    fun myTrip(list: Map<String, Any?>?, trips: List<Map<String, Any?>>, me: Long?): Map<String, Any?>? =
        openTrips(list, trips).firstOrNull { idEq(it["shopper_id"], me) }

    fun otherTrip(list: Map<String, Any?>?, trips: List<Map<String, Any?>>, me: Long?): Map<String, Any?>? =
        openTrips(list, trips).firstOrNull { !idEq(it["shopper_id"], me) }

    private fun at(t: Map<String, Any?>): String = s(o(t["store"])?.get("name"))?.let { " at $it" } ?: ""

    /** Why `list` is locked for the current user, or null when it isn't a shopping list / it's your trip. */
    fun lock(list: Map<String, Any?>?, trips: List<Map<String, Any?>>, me: Long?, nameOf: (Any?) -> String?): String? {
        if (!canShop(list)) return null
        val live = openTrips(list, trips)
        // Any open trip of yours unlocks the list, even if others are also shopping it.
        if (live.any { idEq(it["shopper_id"], me) }) return null
        // With no open trip at all, the caller gets the start prompt instead of null.
        val o = live.firstOrNull() ?: return NO_TRIP
        return "${nameOf(o["shopper_id"]) ?: "Someone"} is shopping${at(o)}. Only the shopper can tick items off."
    }

    /** The trip bar's hint text + whether it's the user's own trip. */
    fun hint(list: Map<String, Any?>?, trips: List<Map<String, Any?>>, me: Long?, nameOf: (Any?) -> String?): Pair<String, Boolean>? {
        if (!canShop(list)) return null
        myTrip(list, trips, me)?.let { return "You're shopping${at(it)}. Tick items off as you go." to true }
        lock(list, trips, me, nameOf)?.let { return it to false }
        return null
    }

    /** Item category (blank → "Other"). Grouping/ordering helpers below. */
    fun catOf(i: Map<String, Any?>): String = s(i["category"])?.takeIf { it.isNotBlank() } ?: "Other"

    /** Category → items in first-seen order, [catOrder] sorted (named categories first, "Other" last). */
    fun byCat(items: List<Map<String, Any?>>): List<Pair<String, List<Map<String, Any?>>>> =
        items.groupBy(::catOf).toSortedMap(catOrder).toList()

    /** A non-zero quantity + unit ("2 kg"), or null for no/zero qty. Trailing zero dropped on whole numbers. */
    fun qtyText(i: Map<String, Any?>): String? {
        val q = num(i["qty"]) ?: return null
        if (q == 0.0) return null
        // Whole values print without decimals, so 2.0 becomes "2" while 1.5 stays "1.5".
        val n = if (q % 1 == 0.0) "${q.toLong()}" else "$q"
        val unit = s(i["unit"])
        return "$n${if (!unit.isNullOrBlank()) " $unit" else ""}"
    }

}
