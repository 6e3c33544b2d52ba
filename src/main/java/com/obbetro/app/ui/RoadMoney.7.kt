package com.obbetro.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight

@Composable
private fun FlowRowScope.TravellerChips(
    travellers: List<RTraveller>,
    trip: RTrip,
    payerKey: MutableState<String>,
    splitMode: MutableState<String>,
    splitKeys: MutableState<List<String>>,
) {
    travellers.forEach { t ->
        RoadChip(
            active = payerKey.value == t.k,
            label = RoadMoneyRules.short(trip, t.k),
            testTag = "road-exp-by-${t.k}",
            avatar = { RoadAv(trip, t.k, 18) },
        ) {
            payerKey.value = t.k
            // In "me" mode the split must follow the payer, so switching payer also resets the
            // split to just that traveller.
            if (splitMode.value == "me") splitKeys.value = listOf(t.k)
        }
    }
}

// "me" splits to the payer alone; "eq" with fewer than two picked falls back to the
// default keys, or to every traveller when there are none.
private fun onSplitModeChosen(
    defaultKeys: List<String>,
    splitMode: MutableState<String>,
    payerKey: MutableState<String>,
    splitKeys: MutableState<List<String>>,
    travellers: List<RTraveller>,
    key: String,
) {
    splitMode.value = key
    if (key == "me") splitKeys.value = listOf(payerKey.value)
    else if (key == "eq" && splitKeys.value.size < 2)
        splitKeys.value = defaultKeys.ifEmpty { travellers.map { it.k } }
}

private fun toggleSplitKey(
    splitKeys: MutableState<List<String>>,
    k: String,
) {
    val cur = splitKeys.value
    // A picked key is removed and an unpicked one appended, so the order of picking is kept.
    splitKeys.value = if (cur.contains(k)) cur - k else cur + k
}

/**
 * The flag is set before block runs, so it is already true while the block executes.
 */
private fun beginSave(saving: MutableState<Boolean>, block: () -> Unit) {
    saving.value = true
    block()
}

@Composable
private fun ColumnScope.StopMenuItems(
    trip: RTrip,
    stops: List<RStop>,
    stopId: MutableState<Long?>,
    menuOpen: MutableState<Boolean>,
) {
    DropdownMenuItem(
        text = { Text("No stop") },
        onClick = { stopId.value = null; menuOpen.value = false },
    )
    stops.forEach { st ->
        DropdownMenuItem(
            text = {
                val n = RoadMoneyRules.dayN(trip, st.day)
                Text((if (n == null) "" else "Day $n · ") + st.name)
            },
            onClick = { stopId.value = st.id; menuOpen.value = false },
        )
    }
}

@Suppress("LongParameterList")
@Composable
private fun ExpenseSaveButton(
    cents: Long,
    ctx: Ctx,
    travellers: List<RTraveller>,
    expense: RExpense?,
    trip: RTrip,
    onSaved: () -> Unit,
    enabled: Boolean,
    map: SnapshotStateMap<String, Any?>,
    payerKey: MutableState<String>,
    splitMode: MutableState<String>,
    splitKeys: MutableState<List<String>>,
    stopId: MutableState<Long?>,
    menuOpen: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    draft: MutableState<String>,
    date: MutableState<String>,
    formatCents: (Long) -> String,
) {
    // The label shows the amount only when cents is positive.
    DlgBtn(
        onClick = { saveRoadExpense(cents, map, ctx, payerKey, splitMode, splitKeys, travellers, expense, trip, onSaved, stopId, menuOpen, saving, draft, date) },
        enabled = enabled,
        fill = true,
        modifier = Modifier.testTag("road-exp-save"),
    ) { Text("Save" + (if (cents > 0) " ${formatCents(cents)}" else "")) }
}

// ─── Settle Up sheet (RoadSettleSheet → RoadPaySheet) ───────────────────────

@Composable
fun RoadSettleSheet(c: Ctx, f: RFull, onClose: () -> Unit) {
    val settle = remember { mutableStateOf<RSettle?>(null) }
    // Only expenses whose deletedAt is null or empty are passed on, so soft-deleted ones never
    // affect settling.
    val live = f.expenses.filter { it.deletedAt.isNullOrEmpty() }
    AlertDialog(
        onDismissRequest = onClose,
        modifier = Modifier.testTag("road-settle-sheet"),
        title = { Text("Settle up", fontWeight = FontWeight.ExtraBold) },
        text = { SettleSheetContent(live, c, f, settle) },
        confirmButton = {
            DlgBtn(onClick = onClose, modifier = Modifier.testTag("road-settle-done"), fill = true) { Text("Done") }
        },
        onClose = onClose,
    )
    // A chosen settlement opens the pay sheet over this dialog; closing it clears the choice and
    // leaves the settle sheet showing.
    settle.value?.let { s -> RoadPaySheet(c, f.trip, s) { settle.value = null } }
}
