package com.obbetro.app.ui

import com.obbetro.shared.QuickParse

// =====================================================================
// TripText.kt — the phrasing for a list someone is shopping: the "at a
// store" live bar, the add toast and the added-item text. Android-free,
// so the phrasing is unit-testable.
// =====================================================================

object TripText {
    const val VIEW_ONLY = "You can view these lists but not add to them."

    /// The line on the trip bar. A missing name reads as "Someone", a
    /// missing store as a plain trip.
    fun line(who: String?, store: String?, ended: Boolean): String {
        // A blank name reads as "Someone", not only a null one.
        val who = if (who.isNullOrBlank()) "Someone" else who
        if (ended) return "$who's trip has ended, but you can still add to the list."
        val at = if (store.isNullOrBlank()) "" else " at $store"
        return "$who is shopping$at right now."
    }

    /// The toast for an add mid-trip: plain once the trip has ended,
    /// otherwise saying who will see it now.
    fun toast(who: String?, ended: Boolean): String {
        // An ended trip returns before the name is read, so the name never appears in that toast.
        if (ended) return "Added"
        val who = if (who.isNullOrBlank()) "Someone" else who
        return "Added — $who will see it now"
    }

    /// The placeholder suggestion for the add box.
    const val HINT = "e.g. 2 gal milk"

    /// The added item as parsed: quantity and unit first, then the text.
    fun addedText(typed: String): String {
        val p = com.obbetro.shared.QuickParse.parse(typed, grocery = true)
        val qty = p.qty?.let { q ->
            if (q % 1.0 == 0.0) q.toLong().toString() else q.toString()
        }
        // The unit is shown only alongside a quantity; a unit with no quantity is dropped.
        val unit = if (qty != null) "$qty ${p.unit ?: ""} " else ""
        return "$unit${p.text}"
    }
}
