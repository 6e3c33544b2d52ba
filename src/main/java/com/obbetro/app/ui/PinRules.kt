package com.obbetro.app.ui

import com.obbetro.shared.idEq

/**
 * Pins float, never filter: the sort is stable, so rows that are not
 * pinned keep their prior order.
 */
object PinRules {
    fun pin(pins: List<Map<String, Any?>>, kind: String, ref: Any?, chore: Any? = null) =
        pins.firstOrNull {
            // && binds tighter than ||, so a row matches a pin of its own kind and id, or a
            // "chore" pin on its chore_id.
            it["kind"] == kind && idEq(it["ref_id"], ref) ||
                chore != null && it["kind"] == "chore" && idEq(it["ref_id"], chore)
        }

    fun sortSections(sections: List<Map<String, Any?>>, pins: List<Map<String, Any?>>) =
        sections.sortedBy { if (pin(pins, "section", it["id"]) != null) 0 else 1 }

    fun sortItems(items: List<Map<String, Any?>>, pins: List<Map<String, Any?>>) =
        items.sortedBy {
            if (pin(pins, "item", it["id"], it["chore_id"]) != null) 0 else 1
        }
}
