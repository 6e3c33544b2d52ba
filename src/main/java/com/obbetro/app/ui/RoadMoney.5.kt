package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.unit.dp

private fun roadExpRowDescription(cat: RCat, ctx: Ctx, expense: RExpense, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = cat.n + " " + rMoney(ctx, expense.amt, true)
}

// Sheet for adding or editing one trip expense.
@Composable
fun RoadExpenseSheet(
    c: Ctx, f: RFull,
    expense: RExpense?,                     // the expense to edit (null adds a new one)
    stopId: Long?,                          // stop to preselect when the expense has none
    onClose: () -> Unit,
) {
    val T = LocalPalette.current
    val trip = f.trip
    val trs = trip.travellers
    if (trs.isEmpty()) {
        // No travellers yet: tell the user and close the sheet.
        LaunchedEffect(Unit) {
            c.toast("Add who\u2019s going first (trip details).")
            onClose()
        }
        // Returning here keeps the fallback to trs[0] below from throwing on an empty traveller
        // list.
        return
    }
    // Uses the traveller linked to the current user, else the first traveller, so myK always names
    // someone on the trip.
    val myK = (trs.firstOrNull { t -> c.me != null && t.userId == c.me } ?: trs[0]).k
    val allK = trs.filter { t -> t.kind != "kid" }.map { t -> t.k }   // adults split by default
    // A missing "split" goal does not count; only a stored value of exactly 0.0 makes new expenses
    // default to mode "me" with just myK.
    val splitEven = trip.goals.containsKey("split") && trip.goals["split"] == 0.0
    // Stops with a non-empty deletedAt cannot be picked or matched below.
    val stops = f.stops.filter { s -> s.deletedAt.isNullOrEmpty() }

    // ---- form state ----
    var amount by remember { mutableStateOf(expense?.let { RoadMoneyRules.fixed2(it.amt) } ?: "") }
    var category by remember { mutableStateOf(expense?.cat ?: "food") }
    var paidBy by remember { mutableStateOf(expense?.byK ?: myK) }
    var participants by remember {
        mutableStateOf(when {
            // An edited expense with an empty split falls back to the payer alone.
            expense != null -> if (expense.split.isNotEmpty()) expense.split else listOf(expense.byK)
            splitEven -> listOf(myK)
            allK.isNotEmpty() -> allK          // non-kid travellers by default
            else -> trs.map { t -> t.k }
        })
    }
    var mode by remember { mutableStateOf(expense?.let { RoadMoneyRules.modeOf(it) } ?: if (splitEven) "me" else "eq") }
    // Per-person inputs start empty, even when editing.
    val raw = remember { mutableStateMapOf<String, String>() }
    var note by remember { mutableStateOf(expense?.note ?: "") }
    var photoId by remember { mutableStateOf(expense?.photoId) }
    // Edits keep their stored tag; an explicit prefill wins; new expenses are auto-tagged.
    var chosenStopId by remember {
        mutableStateOf(expense?.stopId ?: if (stopId != null) stopId else if (expense != null) null else RoadMoneyRules.autoTag(stops)?.id)
    }
    var validFlag by remember { mutableStateOf(false) }
    var settle by remember { mutableStateOf(false) }
    var stopDlg by remember { mutableStateOf(false) }
    // A newly picked photo resets settle to false.
    val picker = rememberRoadPhotoPicker(c, trip.id) { id -> photoId = id; settle = false }
    val totalC = RoadMoneyRules.toCents(amount)
    // The formatter is rebuilt only when c changes.
    val rupeeRail = remember(c) { { v: Long -> rMoney(c, v, true) } }
    // Recomputed on every recomposition from the current amount text, mode, participant count and
    // raw inputs.
    val ok = RoadMoneyRules.valid(mode, totalC, participants.size, raw, validFlag)
    // Null when the chosen stop is deleted or no longer listed, even if chosenStopId is set.
    val stop = chosenStopId?.let { id -> stops.firstOrNull { s -> s.id == id } }

    AlertDialog(onClose, modifier = Modifier.testTag("road-exp-sheet"), confirmButton = {
        expenseFormContent(c, trs, expense, trip, onClose, ok, totalC, raw, mode, participants, validFlag, category, paidBy, note, chosenStopId, photoId, rupeeRail,
        setCategory = { category = it }, setPaidBy = { paidBy = it }, setMode = { mode = it }, setParticipants = { participants = it }, setValidFlag = { validFlag = it }, setNote = { note = it }, setPhotoId = { photoId = it }, setStopId = { chosenStopId = it })
    }, dismissButton = {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            if (expense != null) {
                DangerBtn(onClick = { onClose(); deleteExpense(c, expense) },
                    modifier = Modifier.testTag("road-exp-delete").semantics { contentDescription = "Delete expense" }) {
                    Text("Delete")
                }
            }
            DlgBtn(onClose, Modifier.testTag("road-exp-cancel")) {
                Text("Cancel")
            }
        }
    }, title = { Text(text = if (expense != null) "Edit Expense" else "Add Expense") }, text = {
        expenseSheetText(c, trip, stops, stop, chosenStopId, photoId, amount, totalC, rupeeRail, participants, allK, trs, T, mode, raw, category, paidBy, note, stopDlg, settle, picker,
        setDraft = { amount = it }, setCategory = { category = it }, setPaidBy = { paidBy = it }, setMode = { mode = it }, setParticipants = { participants = it }, setPhotoId = { photoId = it }, setSettle = { settle = it }, setNote = { note = it }, setStopDlg = { stopDlg = it }, setStopId = { chosenStopId = it })
    }, onBack = onClose)
}
