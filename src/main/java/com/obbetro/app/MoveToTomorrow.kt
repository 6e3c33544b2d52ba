package com.obbetro.app

import com.obbetro.shared.J
import com.obbetro.shared.o

// "Do it tomorrow": push the todo's date to tomorrow, then say where it
// landed — using the item the server returns so the line matches what
// actually happened.
suspend fun MainActivity.moveToTomorrow(i: Map<String, Any?>) {
    val r = w("POST", "/api/items/${i["id"]}/tomorrow", J.obj())
    // With no due_date in the reply, the line reads "Moved to Tomorrow" instead.
    val due = o(r["item"])?.get("due_date")?.toString() ?: "Tomorrow"
    note("Moved to $due")
}
