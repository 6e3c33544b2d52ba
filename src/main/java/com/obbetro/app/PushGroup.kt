package com.obbetro.app

/**
 * Collapsing for the one "reminders" tray slot: a new push is folded together with the items the
 * slot already shows (read back from its extras), so the slot lists them all instead of only the
 * newest.
 */
object PushGroup {
    /** The push to post: its [data], the inbox [lines] (empty for a single item), the item [count]
     *  and the [items] to store for the next fold. */
    data class Folded(val data: Map<String, String>, val lines: List<String>, val count: Int, val items: List<String>)

    fun fold(d: Map<String, String>, prior: List<String>?): Folded {
        // One line per item: its title (the item text), else its body.
        val line = d["title"] ?: d["body"] ?: return Folded(d, emptyList(), 1, emptyList())
        val items = ((prior ?: emptyList()) + line).distinct()
        if (items.size < 2) return Folded(d, emptyList(), items.size, items)
        return Folded(d + mapOf("title" to "${items.size} Reminders", "body" to items.joinToString(", ")),
            items, items.size, items)
    }
}
