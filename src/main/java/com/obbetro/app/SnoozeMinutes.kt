package com.obbetro.app

import com.obbetro.app.ui.ReminderPickers
import com.obbetro.shared.J

/** Snoozes the item for the given number of minutes. */
suspend fun MainActivity.snoozeMinutes(item: Map<String, Any?>, minutes: Int) {
    // Sends a length in minutes rather than an end time, unlike snoozeUntil.
    w("POST", "/api/items/${item["id"]}/snooze", J.obj("minutes" to minutes))
    note("Snoozed for ${ReminderPickers.snoozeWords(minutes)}")
}
