package com.obbetro.app

import com.obbetro.app.ui.ReminderPickers
import com.obbetro.shared.J
import com.obbetro.shared.J.obj
import java.time.LocalDateTime

/**
 * Snoozes the item until the given ISO time, then says when it will remind again,
 * falling back to the raw time when it can't be described.
 */
suspend fun MainActivity.snoozeUntil(item: Map<String, Any?>, until: String) {
    w("POST", "/api/items/${item["id"]}/snooze", J.obj("until" to until))
    val t = ReminderPickers.fromIso(until)
    // The raw until string is shown when it won't parse or remindWhen returns null.
    note("Snoozed until ${if (t != null) ReminderPickers.remindWhen(t, LocalDateTime.now()) ?: until else until}")
}

/** Snooze an item until `until`; `before` is the prior snooze, restored by undo (null clears the snooze). */
internal suspend fun MainActivity.snoozeUntil(i: Map<String, Any?>, until: String, before: String?) {
    // Both PATCHes send client_ts as the current epoch millis.
    w("PATCH", "/api/items/${i["id"]}", obj("snoozed_until" to until, "client_ts" to System.currentTimeMillis()))
    // The sound plays only for a fresh snooze, not when replacing an existing one.
    if (before == null) Sfx.snooze()
    // If until does not parse, the toast shows the raw string.
    val shown = ReminderPickers.fromIso(until)?.let { dt -> ReminderPickers.snoozeWhen(dt, LocalDateTime.now()) } ?: until
    undo("Snoozed Until $shown") {
        // Undo restores the earlier snooze; with none, it clears the snooze and sets snooze_seen.
        w("PATCH", "/api/items/${i["id"]}", if (before != null) obj("snoozed_until" to before, "client_ts" to System.currentTimeMillis())
                                            else obj("snoozed_until" to null, "snooze_seen" to true, "client_ts" to System.currentTimeMillis()))
    }
}
