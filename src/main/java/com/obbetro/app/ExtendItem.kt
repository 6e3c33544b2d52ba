package com.obbetro.app

import com.obbetro.app.ui.ReminderPickers
import com.obbetro.shared.J
import com.obbetro.shared.o

// Stretch the item's finish date by n days, then say where it landed.
suspend fun MainActivity.extendItem(i: Map<String, Any?>, n: Int) {
    val r = w("POST", "/api/items/${i["id"]}/extend", J.obj("days" to n))
    // The day shown is the server's target_date, not one computed here from n.
    note("New finish date ${ReminderPickers.fmtDay(o(r["item"])?.get("target_date")?.toString())}")
}
