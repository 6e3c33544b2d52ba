package com.obbetro.app.ui

import com.obbetro.shared.J
import com.obbetro.shared.a
import com.obbetro.shared.long
import com.obbetro.shared.truthy

/** Section planning and collapse memory rules for lists. */
object ListRules {
    /** True when the list is (or must be shown as) sectioned. */
    fun manual(list: JsonMap?, sections: List<JsonMap>): Boolean =
        truthy(list?.get("manual")) || sections.isNotEmpty()

    /** Numbered stops in plan order; only sectioned lists get stops. */
    fun numbers(
        groups: List<Pair<JsonMap?, List<JsonMap>>>,
        manual: Boolean,
    ): Map<Long, Int> {
        if (!manual) return emptyMap()
        // LinkedHashMap keeps the numbers in plan order.
        val out = LinkedHashMap<Long, Int>()
        var n = 0
        for ((_, secItems) in groups) {
            for (it in secItems) {
                // n counts up before the id check, so an item with no id still uses a number. Ids
                // [5, none, 7] give {5:1, 7:3}.
                n++
                out[long(it["id"]) ?: continue] = n
            }
        }
        return out
    }

    /**
     * A null uid is keyed as 0, e.g. "sec-collapsed:0:42".
     */
    fun collapseKey(uid: Long?, listId: Any?): String = "sec-collapsed:${uid ?: 0}:$listId"

    fun parseCollapsed(s: String?): Set<Long> =
        runCatching {
            // Null input parses as an empty array. Any exception gives an empty set.
            a(J.parse(s ?: "[]"))
                ?.mapNotNull(::long)?.toSet() ?: emptySet()
        }.getOrDefault(emptySet())

    /**
     * Sorting makes equal sets encode the same way, e.g. {7,3} gives "[3,7]".
     */
    fun encodeCollapsed(ids: Set<Long>): String = ids.sorted().joinToString(",", "[", "]")

    /**
     * Header label for the "no section" bucket: shop lists "Unassigned",
     * routine lists "No Section", else "Not Planned Yet".
     */
    fun noSecName(l: JsonMap?): String = when {
        // Shop is checked before routine, so a list that matches both gets "Unassigned".
        l != null && Reorder.has(l, "shop") -> "Unassigned"
        l != null && Reorder.routine(l) -> "No Section"
        else -> "Not Planned Yet"
    }

    /** Minutes as "N h M m", or "M m" below an hour. */
    fun webMin(m: Long): String {
        val h = m / 60; val mm = m % 60
        return when {
            // 125 gives "2 h 5 m", 120 gives "2 h", and 45 gives "45 m".
            h > 0 -> "$h h" + if (mm > 0) " $mm m" else ""
            else -> "$mm m"
        }
    }

    /**
     * Section status: open steps left (or all done / counters / empty) and a
     * done/total meter over the non-counter items.
     */
    fun secStatus(all: List<JsonMap>): Pair<String, String?> {
        val live = all.filter { !truthy(it["checked"]) }
        val steps = live.count { !truthy(it["counter"]) }
        val totalSteps = all.count { !truthy(it["counter"]) }
        // Counters never count as steps. With 3 steps, 1 of them checked, plus a counter, the
        // result is "2 left" and "1/3". If only counters exist and all are checked, the result is
        // "empty".
        val primary = when {
            steps > 0 -> "$steps left"
            totalSteps > 0 -> "all done"
            live.isNotEmpty() -> "counters"
            else -> "empty"
        }
        val meter = if (totalSteps > 0) "${totalSteps - steps}/$totalSteps" else null
        return primary to meter
    }

}
