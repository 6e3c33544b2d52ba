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
private fun CrewWorkerForm(ctx: Ctx, listId: Long, row: Map<String, Any?>?, listPayBy: String, cur: String, onDismiss: () -> Unit) {
    val c = localPalette.current
    var draft by remember { mutableStateOf(s(row?.get("name")) ?: "") }
    // A new worker starts with the list's payment method, but the change check below treats a
    // stored row with no pay_by as "day".
    var payBy by remember { mutableStateOf(s(row?.get("pay_by")) ?: listPayBy) }
    // Starts empty even when editing, because the stored daily rate is not prefilled.
    var daily by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf(s(row?.get("phone")) ?: "") }
    var note by remember { mutableStateOf(s(row?.get("note")) ?: "") }
    var error by remember { mutableStateOf<String?>(null) }
    // A changed payment method is refused while the worker still has unpaid days.
    val payByChanged = row != null && payBy != (s(row["pay_by"]) ?: "day")
    // A missing unpaid_days counts as 0, so it never blocks a payment-method change.
    val unpaidDays = long_(row?.get("unpaid_days")) ?: 0L
    val title = if (row == null) "Add Worker" else "Edit Worker"

    // Validates, then saves through ctx.tryAct; a failure is shown inline and success closes the form.
    val onConfirm: () -> Unit = {
        when {
            // A whitespace-only name counts as blank.
            draft.isBlank() -> error = "Add a Name"
            // The row!! cannot fail here, because payByChanged is only true when row is non-null.
            payByChanged && unpaidDays > 0L -> error = "Mark ${row!!["name"]}'s Unpaid Days Paid First"
            else -> ctx.tryAct(
                { failure -> error = failure; if (failure == null) onDismiss() },
                crewWorkerFormSaveAction(row, ctx, listId, draft, phone, note, payByChanged, payBy, daily),
            )
        }
    }

    CrewAsk(
        title = title,
        onConfirm = onDismiss,
        confirmLabel = if (row == null) "Add" else "Save",
        onSave = onConfirm,
        content = {
            CrewWorkerFields(
                row, payByChanged, unpaidDays, c, cur,
                draft, { draft = it },
                payBy, { payBy = it },
                daily, { daily = it },
                phone, { phone = it },
                note, { note = it },
                error,
            )
        },
    )
}
