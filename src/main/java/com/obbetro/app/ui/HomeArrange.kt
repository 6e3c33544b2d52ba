package com.obbetro.app.ui

import com.obbetro.shared.J
import com.obbetro.shared.a

/**
 * "Arrange home" keys and rules. An unknown saved key is dropped on read and a
 * key missing from the saved list is appended after it, so nothing vanishes.
 */
object HomeArrange {
    const val UPNEXT = "upnext"
    const val COUNTDOWNS = "countdowns"
    const val TRIP = "trip"
    const val PINNED = "pinned"

    val DEFAULT: List<String> = listOf(
        "upnext", "countdowns", "trip", "pinned",
        "g:just-me", "g:shared-with-me", "g:shared", "g:kids", "g:other",
    )

    /**
     * Starts with a lowercase letter or digit, then at most 39 more characters, so 40 at most.
     */
    private val KEY = Regex("^[a-z0-9][a-z0-9:_-]{0,39}$")
    fun validKey(k: String): Boolean = KEY.matches(k)

    /**
     * The "g:" group key: lowercase, fold every run of non-[a-z0-9] chars to a
     * single "-", trim the leading/trailing dashes, cap at 38 chars
     * ("Graduation 2026" -> "g:graduation-2026").
     */
    fun groupKey(title: String): String {
        // "Kids' Stuff!!" becomes "kids-stuff". A title with no a-z or 0-9 character gives just
        // "g:", which still passes validKey.
        val s = title.lowercase()
            .replace(Regex("[^a-z0-9]+"), "-")
            .trim('-')
            .take(38)
        // 2 + 38 = 40, the longest key validKey accepts.
        return "g:$s"
    }

    /**
     * The saved order filtered to currently present keys, followed by the present
     * keys the saved order doesn't have.
     */
    fun ordered(saved: List<String>, present: List<String>): List<String> {
        // Saved ["b","x","a"] with present ["a","b","c"]: "x" is dropped, kept = ["b","a"], fresh
        // = ["c"], result ["b","a","c"].
        val kept = saved.filter { it in present }
        val fresh = present.filter { it !in kept }
        return kept + fresh
    }

    /** The full key list: the saved order followed by the default keys it lacks. */
    fun full(saved: List<String>): List<String> =
        (saved + DEFAULT).distinct()

    /**
     * Merge a visible-order drag back into the full list: the slots held by
     * visible keys take the visible keys in their new order, every other key
     * keeps its position.
     */
    fun place(full: List<String>, visible: List<String>): List<String> {
        // Visible keys missing from [full] are appended so each gets a slot. next() then runs once
        // per distinct visible key and never runs dry. For full [a,b,c,d] and visible [c,a], slots
        // 0 and 2 take c and a, giving [c,b,a,d].
        val merged = (full + visible).distinct()
        val vset = visible.toSet()
        val queue = visible.iterator()
        return merged.map { k -> if (k in vset) queue.next() else k }
    }

    /** Move [key] onto the position of [over] (Reorder.moveTo). */
    fun move(visible: List<String>, key: String, over: String): List<String> =
        Reorder.moveTo(visible, key, over)

    /** Move [key] [d] slots in [visible] by swapping; null when out of range. */
    fun step(visible: List<String>, key: String, d: Int): List<String>? {
        // A missing key gives i = -1 and returns null. A negative d moves the key earlier.
        val i = visible.indexOf(key)
        val j = i + d
        if (i < 0 || j < 0 || j >= visible.size) return null
        return visible.toMutableList().also {
            val t = it[i]; it[i] = it[j]; it[j] = t
        }
    }

    /** Flip one block between expanded and collapsed, materializing the full order. */
    fun toggle(l: HomeLayout, key: String): HomeLayout {
        // Stores the full order, not just the saved part, so the default keys persist with the
        // toggle.
        val order = full(l.order)
        val collapsed = if (key in l.collapsed) l.collapsed - key else l.collapsed + key
        return l.copy(order = order, collapsed = collapsed)
    }

    /** Apply a visible-order drag to the layout's full order. */
    fun moved(l: HomeLayout, visible: List<String>): HomeLayout =
        l.copy(order = place(full(l.order), visible))

    /** Lenient decode of a stored layout map; null when missing or empty. */
    fun from(layout: Map<String, Any?>?): HomeLayout? {
        if (layout == null) return null
        val order = fromKeys(layout["order"])
        val collapsed = fromKeys(layout["collapsed"]).toSet()
        // An empty layout decodes to null so callers fall back as if nothing were stored.
        return if (order.isEmpty() && collapsed.isEmpty()) null else HomeLayout(order, collapsed)
    }

    /** The wire shape [from] reads back, carrying the whole layout. */
    fun body(l: HomeLayout): Map<String, Any?> =
        J.obj("order" to l.order.toMutableList(), "collapsed" to l.collapsed.toMutableList())

    /** Valid, de-duplicated string keys off an untrusted array. */
    private fun fromKeys(v: Any?): List<String> {
        val arr = a(v) ?: return emptyList()
        // Drops non-strings and invalid keys. distinct keeps the first occurrence.
        return arr.filterIsInstance<String>().filter { validKey(it) }.distinct()
    }
}
