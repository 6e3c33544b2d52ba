package com.obbetro.app.ui

import com.obbetro.shared.J
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy

/**
 * Shared template library derivations (pure).
 *
 * Derives the card's kind badge and blurb from a manifest entry; `editData`
 * replaces the items array, carrying an unchanged line's original object
 * through and creating a fresh one (text only) for a new line.
 */
object TplRules {
    private val KIND = mapOf("grocery" to "Grocery", "todo" to "To-Do", "chores" to "Responsibilities")

    /** Kind badge: Kind · Starter · Plan Together. */
    fun kind(t: Map<String, Any?>): String =
        (KIND[s(t["kind"])] ?: s(t["kind"]) ?: "") +
            (if (truthy(t["builtin"])) " · Starter" else "") +
            (if (truthy(t["plan"])) " · Plan Together" else "")

    private fun pluralize(n: Long, w: String): String = "$n $w${if (n == 1L) "" else "s"}"

    /** Blurb with derived fallback: "5 Items · 2 Sections · Dated". */
    fun blurb(t: Map<String, Any?>): String {
        s(t["blurb"])?.let { return it }
        val parts = mutableListOf(pluralize(long_(t["items"]) ?: 0, "Item"))
        long_(t["sections"])?.takeIf { it > 0 }
            ?.let { parts.add("${pluralize(it, "Section")}") }
        if (truthy(t["dated"])) parts.add("Dated")
        return parts.joinToString(" · ")
    }

    fun editData(t: Map<String, Any?>, lines: String): MutableMap<String, Any?>? {
        val d = o(t["data"]) ?: J.obj()
        val old = jobjs(d["items"]).toMutableList()
        val next = lines.split('\n').map { it.trim() }.filter { it.isNotEmpty() }.map { text ->
            val i = old.indexOfFirst { s(it["text"]) == text }
            // Removing the matched object lets each old item back at most one line, so a repeated
            // line reuses one original and the extra copy gets a fresh object.
            if (i >= 0) old.removeAt(i) else J.obj("text" to text)
        }
        // Input that is empty or only blank lines yields null instead of a template with no items.
        if (next.isEmpty()) return null
        val nd = J.obj()
        // A false or missing plan flag is left out of the new data rather than stored as false.
        if (truthy(d["plan"])) nd["plan"] = true
        nd["sections"] = d["sections"]
        nd["items"] = next.toMutableList()
        return nd
    }
}
