package com.obbetro.app.ui

/** Parsing of focus links that point at an item or section of a list. */
object FocusRules {
    /**
     * Other query parameters may come before item or section, and the id may be negative:
     * "#/list/12?x=1&item=-3" gives (12, "item", -3).
     */
    private val RE = Regex("#/?list/(\\d+)[^?]*\\?(?:[^#]*&)?(item|section)=(-?\\d+)")

    /** "#/list/ID?[x=1&]item|section=ID" -> (list id, "item"|"section", id). */
    fun parse(url: String?): Triple<Long, String, Long>? {
        // A null url or a url with no match gives null.
        val m = RE.find(url ?: return null) ?: return null
        return Triple(m.groupValues[1].toLong(), m.groupValues[2], m.groupValues[3].toLong())
    }
}
