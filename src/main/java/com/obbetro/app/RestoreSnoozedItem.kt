package com.obbetro.app

import com.obbetro.shared.J
import com.obbetro.shared.s

// Parked shelf tap: wake (snoozed_until=null) and say it's back.
suspend fun MainActivity.unsnoozeItem(i: Map<String, Any?>) {
    // client_ts is device time in epoch milliseconds, taken when the call is made.
    app.repo.write("PATCH", "/api/items/${i["id"]}",
        J.obj("snoozed_until" to null as Any?, "client_ts" to System.currentTimeMillis()),
        true, s(i["text"]))
    toast("Back: " + i["text"])
}
