package com.obbetro.app

import com.obbetro.app.ui.G04
import com.obbetro.shared.J
import java.time.LocalDateTime

/**
 * Snoozes the item until the given ISO time, then says when it will remind again,
 * falling back to the raw time when it can't be described.
 */
suspend fun MainActivity.snoozeUntil(item: Map<String, Any?>, until: String) {
    w("POST", "/api/items/${item["id"]}/snooze", J.obj("until" to until))
    val t = G04.fromIso(until)
    // The raw until string is shown when it won't parse or remindWhen returns null.
    note("Snoozed until ${if (t != null) G04.remindWhen(t, LocalDateTime.now()) ?: until else until}")
}
