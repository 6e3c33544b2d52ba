package com.obbetro.app

import com.obbetro.shared.J
import com.obbetro.shared.long_
import com.obbetro.shared.truthy

// Mark a snoozed-back item's snooze as seen. Best-effort and silent:
// failures are ignored.
suspend fun MainActivity.clearSnooze(i: Map<String, Any?>) {
    if (!truthy(i["snooze_back"])) return
    val id = long_(i["id"])
    // A null id counts as 0, so missing and non-positive ids send nothing.
    if ((id ?: 0L) <= 0) return
    runCatching { w("PATCH", "/api/items/${i["id"]}", J.obj("snooze_seen" to true)) }
}
