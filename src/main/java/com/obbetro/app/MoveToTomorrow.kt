package com.obbetro.app

import com.obbetro.app.ui.ReminderPickers
import com.obbetro.shared.J
import com.obbetro.shared.o
import java.time.LocalDateTime

// "Do it tomorrow": push the todo's date to tomorrow, then say where it
// landed — using the item the server returns so the line matches what
// actually happened.
suspend fun MainActivity.moveToTomorrow(i: Map<String, Any?>) {
    val r = w("POST", "/api/items/${i["id"]}/tomorrow", J.obj())
    // With no due_date in the reply, the line reads "Moved to Tomorrow" instead.
    val due = o(r["item"])?.get("due_date")?.toString() ?: "Tomorrow"
    note("Moved to $due")
}

/**
 * Moves the item to the same time on the next day: tomorrow's due date, and due_at
 * pushed forward a day with the same time of day.
 */
suspend fun MainActivity.moveToTomorrow(at: LocalDateTime, item: Map<String, Any?>) {
    // plusDays keeps the time of day, so 18:30 becomes 18:30 on the next date, and due_date
    // follows it.
    val next = at.plusDays(1)
    w(
        "PATCH", "/api/items/${item["id"]}",
        J.obj(
            "due_date" to next.toLocalDate().toString(),
            "due_at" to ReminderPickers.toIso(next),
        ),
    )
    note("Moved to tomorrow")
}
