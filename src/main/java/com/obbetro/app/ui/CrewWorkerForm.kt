/*
 * Shows a dialog that adds a crew worker when row is null or edits the given row, keeping each
 * field in remembered Compose state. Confirming checks the name and any payment-method change,
 * then runs the save through ctx.tryAct, whose callback gets an error message or null.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.obbetro.shared.long_
import com.obbetro.shared.s

// ── Worker add / edit form ─────────────────────────────
@Composable
internal fun CrewWorkerForm(ctx: Ctx, listId: Long, row: Map<String, Any?>?, listPayBy: String, cur: String, onDismiss: () -> Unit) {
    val c = localPalette.current
    // remember has no keys, so these values come from row once and are not refilled if row changes
    // while the form stays open.
    val draft = remember { mutableStateOf(s(row?.get("name")) ?: "") }
    val payBy = remember { mutableStateOf(s(row?.get("pay_by")) ?: listPayBy) }
    val daily = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf(s(row?.get("phone")) ?: "") }
    val note = remember { mutableStateOf(s(row?.get("note")) ?: "") }
    val error = remember { mutableStateOf<String?>(null) }
    // A changed payment method is refused while the worker still has unpaid days.
    val payByChanged = row != null && payBy.value != (s(row["pay_by"]) ?: "day")
    // A missing unpaid_days count reads as 0, which lets a payment-method change through.
    val unpaidDays = long_(row?.get("unpaid_days")) ?: 0L
    val title = if (row == null) "Add Worker" else "Edit Worker"

    // Validates, then saves through ctx.tryAct; a failure is shown inline and success closes the form.
    val onConfirm: () -> Unit = {
        when {
            // The name is checked first, so a blank name is reported even when the payment-method
            // rule would also fail.
            draft.value.isBlank() -> error.value = "Add a Name"
            // row is non-null here because payByChanged is only true when row exists.
            payByChanged && unpaidDays > 0L -> error.value = "Mark ${row!!["name"]}'s Unpaid Days Paid First"
            else -> ctx.tryAct(
                { failure -> error.value = failure; if (failure == null) onDismiss() },
                { saveCrewWorker(row, ctx, listId, draft, phone, note, payByChanged, payBy, daily) },
            )
        }
    }

    // The body gets the state holders themselves rather than their values, so edits made in it are
    // what onConfirm validates and saves.
    CrewAsk(
        title = title,
        onDismiss = onDismiss,
        ok = if (row == null) "Add" else "Save",
        onOk = onConfirm,
        body = {
            CrewWorkerForm(
                row, cur, unpaidDays, payByChanged, c,
                draft,
                payBy,
                daily,
                phone,
                note,
                error,
            )
        },
    )
}
