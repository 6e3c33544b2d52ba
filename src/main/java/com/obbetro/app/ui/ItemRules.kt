package com.obbetro.app.ui

import com.obbetro.shared.J
import com.obbetro.shared.WhenParser
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy

/**
 * Item form, progress and Shopping-category rules.
 */
object ItemRules {
    const val MAX_LINKS = 10
    /**
     * The text repeats the number 10, so it must change whenever MAX_LINKS does.
     */
    const val TOO_MANY = "Up to 10 Links"

    /** Bare domains are completed with https://. */
    fun linkVal(v: String): String? {
        val s = v.trim()
        // A blank URL gives null, which linksOut uses to drop that row.
        if (s.isEmpty()) return null
        return if (Regex("^https?://", RegexOption.IGNORE_CASE).containsMatchIn(s)) s else "https://$s"
    }

    /** Existing links → editable (label, url) rows. */
    fun linksIn(i: Map<String, Any?>?): List<Pair<String, String>> =
        (a(i?.get("links")) ?: emptyList()).mapNotNull { o(it) }
            .map { (s(it["label"]) ?: "") to (s(it["url"]) ?: "") }

    /** (label, url) rows → the stored list: rows with a blank URL dropped, labels trimmed. */
    fun linksOut(rows: List<Pair<String, String>>): List<Pair<String, String>> =
        rows.mapNotNull { (label, url) -> linkVal(url)?.let { label.trim() to it } }

    fun linksJson(rows: List<Pair<String, String>>): MutableList<Any?> =
        rows.map { (label, url) -> J.obj("label" to label, "url" to url) }.toMutableList()

    /** Chip name: the label, else the URL's domain ("www." dropped). */
    fun chipName(label: String, url: String): String =
        if (label.isBlank()) url.substringAfter("://").substringBefore('/').removePrefix("www.") else label

    /** The category suggestions: the user's categories first (order
     *  kept), then the fixed aisles for Shopping, deduplicated. */
    fun catNames(items: List<Map<String, Any?>>, shop: Boolean): List<String> {
        // Categories are trimmed, blanks are skipped, and distinct keeps each name where it first
        // appears.
        val mine = items.mapNotNull { s(it["category"])?.trim()?.takeIf { t -> t.isNotEmpty() } }.distinct()
        // Aisles the user already has are not repeated, but the match is case-sensitive, so
        // "dairy" and "Dairy" both appear.
        return if (shop) (mine + AISLES).distinct() else mine
    }

    val AISLES = listOf("Produce", "Dairy", "Bakery", "Meat", "Frozen", "Pantry", "Household", "Other")

    /** Only an open, saved, non-pending to-do outside Shopping and not
     *  tied to a chore may progress. */
    fun canProgress(i: Map<String, Any?>, kind: String?, shop: Boolean): Boolean =
        !truthy(i["checked"]) && i["chore_id"] == null && !truthy(i["_pending"]) &&
            (long_(i["id"]) ?: 0L) > 0L && kind == "todo" && !shop

    /** +days onto the finish date, or onto today if no finish date is
     *  set or it is not after today. */
    fun bump(end: String, today: String, days: Int): String {
        // Dates are compared as strings, so both must share one fixed-width, zero-padded format. A
        // finish date already past moves forward from today, not from the stale date.
        val base = if (end.isNotEmpty() && end > today) end else today
        return WhenParser.addDays(base, days)
    }

    /** Inline error for an out-of-order range (blank dates are fine). */
    fun progressError(start: String, end: String): String? =
        if (end.isNotEmpty() && start.isNotEmpty() && end < start)
            "The finish date is before the start" else null

    /** The patch body: when on, only the changed fields; when off, the
     *  status and both dates are cleared if the item was in progress. */
    fun progressBody(i: Map<String, Any?>, on: Boolean, start: String, end: String): Map<String, Any?> =
        J.obj().apply {
            if (on) {
                // If nothing changed, the result is an empty map.
                if (i["status"] != "progress") put("status", "progress")
                if (start != (s(i["start_date"]) ?: "")) put("start_date", start)
                if (end != (s(i["target_date"]) ?: "")) put("target_date", end)
            } else if (i["status"] == "progress") {
                // The keys are added with null values, so the patch carries them.
                put("status", null); put("start_date", null); put("target_date", null)
            }
        }
}
