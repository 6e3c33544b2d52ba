package com.obbetro.app

import com.obbetro.app.ui.CounterText
import com.obbetro.shared.J
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.truthy

// Tap +/- on an item's count: POST /count {delta}, then offer an undo toast for the
// change that actually landed.
suspend fun MainActivity.itemOpsCount(item: Map<String, Any?>, delta: Int) {
    val id = item["id"]
    // A missing or non-numeric count is treated as 0.
    val base = long_(item["count"]) ?: 0L

    // Send the increment.
    val r = w("POST", "/api/items/" + id + "/count",
        J.obj("delta" to delta))
    val entry = o(r["entry"])
    // Prefer the server's `entry.new_count`; on a no-op the count stays at base, otherwise
    // fall back to the local estimate clamped at zero.
    val cur = long_(entry?.get("new_count")) ?: if (truthy(r["noop"])) base else (base + delta).coerceAtLeast(0L)
    // Nothing landed (a no-op, or a clamp at zero), so no undo toast is offered.
    if (cur == base) return
    // Undo uses the landed change: count 2 tapped -3 lands at 0, so undo restores 2, not 3.
    undoFor(CounterText.tapMsg(item["text"].toString(), cur - base, cur), 4000) { undoCount(item, cur - base) }
}
