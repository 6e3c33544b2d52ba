package com.obbetro.app

import com.obbetro.app.ui.ReminderPickers
import com.obbetro.shared.J

/** Snooze an item for the given number of minutes. */
internal suspend fun postSnooze(activity: MainActivity, item: Map<String, Any?>, minutes: Int) {
    // The note below is shown only if this request returns without throwing.
    activity.w("POST", "/api/items/${item["id"]}/snooze", J.obj("minutes" to minutes))
    activity.note("Snoozed for ${ReminderPickers.snoozeWords(minutes)}")
}
