/*
 * Runs the title-case apply call and, when something changed, offers an undo whose action sends
 * the returned batch id back.
 */
package com.obbetro.app

import com.obbetro.shared.J
import com.obbetro.shared.long_
import com.obbetro.shared.s

internal suspend fun MainActivity.applyTitleCase() {
    val r = w("POST", "/api/title-case/apply", J.obj()) as Map<*, *>
    val changed = long_(r["changed"]) ?: 0L
    val lists = long_(r["lists"]) ?: 0L
    val batch = s(r["batch"])
    // Undo is offered only with a batch id and a positive change count; missing counts read as 0.
    if (batch != null && changed > 0) {
        undo("Capitalized $changed name${if (changed == 1L) "" else "s"} in $lists list${if (lists != 1L) "s" else ""}.") {
            w("POST", "/api/title-case/undo", J.obj("batch" to batch)); note("Undone")
        }
    }
}
