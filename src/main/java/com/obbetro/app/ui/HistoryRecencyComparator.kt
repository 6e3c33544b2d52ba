package com.obbetro.app.ui

import com.obbetro.shared.long

/** Sort by `t` desc, falling back to the `at` field. */
class HistoryRecencyComparator : Comparator<Map<String, Any?>> {
    override fun compare(a: Map<String, Any?>, b: Map<String, Any?>): Int {
        val ta = long(a["t"]) ?: long(a["at"]) ?: 0L
        val tb = long(b["t"]) ?: long(b["at"]) ?: 0L
        // Comparing b to a sorts newest first; rows with no time count as 0 and sink last.
        return tb.compareTo(ta)
    }
}
