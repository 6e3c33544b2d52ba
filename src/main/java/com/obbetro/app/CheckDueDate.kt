package com.obbetro.app

import androidx.lifecycle.lifecycleScope
import com.obbetro.app.ui.ReminderPickers
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.launch

/**
 * Saves an item's due-date changes plus an attached repeating chore, then offers to move
 * a due time that has already passed today.
 */
suspend fun MainActivity.checkDueDate(
    cb: MutableMap<String, Any?>?,
    ib: MutableMap<String, Any?>,
    item: Map<String, Any?>,
) {
    cb?.let {
        // _id is taken out so it goes in the path but not the patch body.
        val choreId = it.remove("_id")
        w("PATCH", "/api/chores/$choreId", it)
        note(if (it["repeat"] == null) "Stopped Repeating" else "Repeat Saved")
    }
    if (ib.isNotEmpty()) {
        w("PATCH", "/api/items/${item["id"]}", ib)
    }
    val chosen = ib["due_at"]?.toString()?.let(ReminderPickers::fromIso)
    // Only a time earlier today gets the offer; other days and later times don't.
    if (chosen != null && chosen.toLocalDate() == LocalDate.now() && chosen < LocalDateTime.now()) {
        // Launched apart so saving doesn't wait on the long snackbar.
        lifecycleScope.launch { showMoveSnackbar(chosen, item) }
    }
}
