package com.obbetro.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.CheckBox
import androidx.compose.material.icons.outlined.CheckBoxOutlineBlank
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Scrollable body of the expense sheet: amount, stop tags, category, payer,
 * split, receipt, note and stop picker.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun RoadExpenseSheetBody(
    stop: RStop?,
    trip: RTrip,
    totalCents: Long,
    amts: SnapshotStateMap<String, String>,
    fmt: (Long) -> String,
    modes: List<Pair<String, String>>,
    travellers: List<RTraveller>,
    palette: Palette,
    onAddReceipt: () -> Unit,
    amountState: MutableState<String>,
    ctx: Ctx,
    catState: MutableState<String>,
    payerState: MutableState<String>,
    modeState: MutableState<String>,
    splitState: MutableState<Set<String>>,
    receiptState: MutableState<Long?>,
    uploadingState: MutableState<Boolean>,
    noteState: MutableState<String>,
    stopMenuState: MutableState<Boolean>,
    menuStops: List<RStop>,
    menuState: MutableState<List<RStop>>,
) {
    // The sheet holds many sections, so the whole body scrolls instead of relying on the sheet's
    // height.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        OutlinedTextField(
            value = amountState.value,
            onValueChange = { v -> amountState.value = v.filter { it.isDigit() || it == '.' }.take(10) },
            modifier = Modifier.fillMaxWidth().testTag("road-exp-amt"),
            textStyle = LocalTextStyle.current.copy(fontSize = 26.sp, fontWeight = FontWeight.Black),
            placeholder = { Text("0.00") },
            prefix = { Text(CrewMath.moneySym(roadCur(ctx))) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            shape = Chamfer6,
            colors = tfColors(),
        )
        if (stop != null) {
            // A null dayN means the stop's day has no day number in this trip, and the day chip is
            // left out.
            val dayN = RoadMoneyRules.dayN(trip, stop.day)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                if (dayN != null) {
                    // Start and end are the same day, so this is a one-day span.
                    val span = RoadMoneyRules.span(stop.day, stop.day)
                    // These chips are never selected. Tapping only explains where the tag came
                    // from; the stop is changed with the picker at the bottom.
                    RoadChip(false, "Day $dayN \u00b7 $span", "road-exp-tag-day", Icons.Outlined.CalendarToday) {
                        ctx.toast("Tagged automatically from your last check-in. Pick another stop below to change it.")
                    }
                }
                if (stop.region.isNotEmpty()) {
                    // Region codes with no STATES entry show as the raw code.
                    RoadChip(false, RoadCore.STATES[stop.region] ?: stop.region, "road-exp-tag-state") {
                        ctx.toast("Tagged automatically from your last check-in.")
                    }
                }
                // A stop with an empty name is shown as "Stop".
                RoadChip(false, stop.name.ifEmpty { "Stop" }, "road-exp-tag-stop", Icons.Outlined.Place) {
                    ctx.toast("Tagged automatically from your last check-in.")
                }
            }
        } else {
            RoadMut("Not tied to a stop. It counts toward the day you add it.")
        }
        RoadLbl("Category")
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            for (cat in RoadCore.CATS) {
                RoadChip(catState.value == cat.id, cat.n, "road-exp-cat-" + cat.id, roadIcon(cat.ic)) {
                    catState.value = cat.id
                }
            }
        }
        RoadLbl("Who paid")
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            payerChips(travellers, trip, payerState, modeState, splitState)
        }
        RoadLbl(
            "Split between",
            RoadMoneyRules.splitSum(modeState.value, totalCents, splitState.value.size, amts, fmt),
        )
        RoadSeg(
            listOf("eq" to "Equally", "amt" to "Amounts", "me" to "No Split"),
            modeState.value,
            "road-exp-mode",
        ) { given -> onSplitModeChanged(modes, modeState, payerState, splitState, travellers, given) }
        if (modeState.value == "me") {
            RoadMut(RoadMoneyRules.short(trip, payerState.value) + " covers it. Nobody owes anything.", size = 12)
        } else {
            for (traveller in travellers) {
                // In "amt" mode a row counts as included when its typed amount is above zero
                // cents, and splitState is ignored. In the other modes, membership comes from
                // splitState alone.
                val on = if (modeState.value == "amt") {
                    RoadMoneyRules.toCents(amts[traveller.k]) > 0L
                } else {
                    splitState.value.contains(traveller.k)
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .clip(Chamfer6)
                        .border(1.dp, if (on) palette.accent else palette.line, Chamfer6)
                        .clickable(enabled = modeState.value != "amt") { toggleSplit(traveller, splitState) }
                        .semantics { selected = on }
                        .testTag("road-exp-split-" + traveller.k)
                        .padding(horizontal = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        if (on) Icons.Outlined.CheckBox else Icons.Outlined.CheckBoxOutlineBlank,
                        null,
                        Modifier.size(20.dp),
                        tint = if (on) palette.accent else palette.muted,
                    )
                    RoadAv(trip, traveller.k)
                    Text(
                        RoadMoneyRules.short(trip, traveller.k) + (if (traveller.kind == "kid") " (kid)" else ""),
                        Modifier.weight(1f),
                        color = palette.text,
                        fontSize = 14.sp,
                    )
                    if (modeState.value == "amt") {
                        OutlinedTextField(
                            value = amts[traveller.k] ?: "",
                            onValueChange = { v ->
                                amts[traveller.k] = v.filter { it.isDigit() || it == '.' }.take(10)
                            },
                            modifier = Modifier.width(110.dp).testTag("road-exp-amt-" + traveller.k),
                            placeholder = { Text("0.00") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            singleLine = true,
                            shape = Chamfer6,
                            colors = tfColors(),
                        )
                    } else {
                        Text(
                            if (on) fmt(RoadMoneyRules.shareOf(totalCents, splitState.value.size)) else "\u2014",
                            color = palette.text,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
        // These two warnings are display-only. Nothing in this body blocks saving on them.
        if (modeState.value == "eq" && splitState.value.isEmpty()) {
            Text("Pick at least one person to split with.", color = palette.danger, fontSize = 12.sp)
        }
        // This is skipped while the total is zero, so an empty amount field does not flag
        // mismatched per-person amounts.
        if (modeState.value == "amt" && totalCents > 0L && RoadMoneyRules.amtsTotal(amts) != totalCents) {
            Text("The amounts must add up to " + fmt(totalCents) + ".", color = palette.danger, fontSize = 12.sp)
        }
        RoadLbl("Receipt")
        val receiptId = receiptState.value
        if (receiptId != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RoadPhoto(ctx, receiptId, Modifier.size(56.dp).clip(Chamfer6))
                Column(Modifier.weight(1f)) {
                    Text("Receipt photo", color = palette.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    RoadMut("Saved with the expense.", size = 12)
                }
                IconButton(
                    onClick = { receiptState.value = null },
                    modifier = Modifier.testTag("road-exp-rc-remove"),
                ) {
                    Icon(Icons.Outlined.Close, "Remove receipt", tint = palette.muted)
                }
            }
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .clip(Chamfer6)
                    .border(1.dp, palette.line, Chamfer6)
                    .clickable(enabled = !uploadingState.value) { addReceipt(onAddReceipt, uploadingState) }
                    .testTag("road-exp-rc-add"),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Outlined.PhotoCamera, null, Modifier.size(18.dp), tint = palette.accent)
                Text(
                    if (uploadingState.value) " Uploading\u2026" else " Add a Receipt Photo",
                    color = palette.accent,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        RoadLbl("Note")
        OutlinedTextField(
            value = noteState.value,
            onValueChange = { noteState.value = it.take(200) },
            modifier = Modifier.fillMaxWidth().testTag("road-exp-note"),
            placeholder = { Text("Note") },
            singleLine = true,
            shape = Chamfer6,
            colors = tfColors(),
        )
        RoadLbl("Stop", "optional")
        Box {
            // The label reads the `stop` parameter, not menuState. A menu choice only shows here
            // once the caller passes the chosen stop back in.
            val stopLabel = if (stop != null) {
                val dayN = RoadMoneyRules.dayN(trip, stop.day)
                (if (dayN != null) "Day $dayN \u00b7 " else "") + stop.name
            } else {
                "No Stop"
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .clip(Chamfer6)
                    .border(1.dp, palette.line, Chamfer6)
                    .clickable { stopMenuState.value = true }
                    .testTag("road-exp-stop")
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stopLabel,
                    Modifier.weight(1f),
                    color = palette.text,
                    fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Icon(Icons.Outlined.ExpandMore, null, tint = palette.muted)
            }
            DropdownMenu(
                expanded = stopMenuState.value,
                onDismissRequest = { stopMenuState.value = false },
            ) {
                stopMenuItems(menuStops, menuState, stopMenuState, trip)
            }
        }
    }
}

/**
 * Menu entries for the stop picker. The choice is written as a list of zero or one stop: empty for
 * "No Stop", otherwise exactly the picked stop. Every entry closes the menu.
 */
@Composable
internal fun stopMenuItems(
    menuStops: List<RStop>,
    menuState: MutableState<List<RStop>>,
    stopMenuState: MutableState<Boolean>,
    trip: RTrip,
) {
    DropdownMenuItem(
        text = { Text("No Stop") },
        onClick = { menuState.value = emptyList(); stopMenuState.value = false },
        modifier = Modifier.testTag("road-exp-stop-none"),
    )
    // Stops without a trip day number get a bare name, with no "Day N ·" prefix.
    for (s in menuStops) {
        val dayN = RoadMoneyRules.dayN(trip, s.day)
        val label = (if (dayN != null) "Day $dayN \u00b7 " else "") + s.name
        val tag = "road-exp-stop-" + s.id
        DropdownMenuItem(
            text = { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            onClick = { menuState.value = listOf(s); stopMenuState.value = false },
            modifier = Modifier.testTag(tag),
        )
    }
}

internal fun addReceipt(
    onAddReceipt: () -> Unit,
    uploadingState: MutableState<Boolean>,
) {
    // The callback runs before the flag is raised. Any value it writes to uploadingState
    // synchronously is then overwritten by true.
    onAddReceipt()
    uploadingState.value = true
}

/**
 * Replaces the whole set instead of mutating it, so the MutableState sees a new value and
 * recomposes.
 */
internal fun toggleSplit(
    traveller: RTraveller,
    splitState: MutableState<Set<String>>,
) {
    splitState.value = RoadMoneyRules.toggleEqual(traveller.k, splitState.value)
}

/**
 * Applies a segment tap through setMode. The returned pair is (split set, mode), so first goes to
 * splitState and second to modeState.
 */
internal fun onSplitModeChanged(
    modes: List<Pair<String, String>>,
    modeState: MutableState<String>,
    payerState: MutableState<String>,
    splitState: MutableState<Set<String>>,
    travellers: List<RTraveller>,
    given: String,
) {
    val next = RoadMoneyRules.setMode(given, modes, payerState.value, splitState.value, travellers)
    modeState.value = next.second
    splitState.value = next.first
}

/**
 * One chip per traveller. Picking a payer while in "me" mode also recomputes split and mode.
 */
@Composable
internal fun payerChips(
    travellers: List<RTraveller>,
    trip: RTrip,
    payerState: MutableState<String>,
    modeState: MutableState<String>,
    splitState: MutableState<Set<String>>,
) {
    for (x in travellers) {
        val selectedValue = payerState.value == x.k
        val label = RoadMoneyRules.short(trip, x.k)
        val tag = "road-exp-payer-" + x.k
        RoadChip(selected = selectedValue, label = label, tag = tag, onClick = {
            payerState.value = x.k
            if (modeState.value == "me") {
                val nextMap = RoadMoneyRules.setMode("me", x.k, payerState.value, splitState.value, travellers)
                splitState.value = nextMap.first
                modeState.value = nextMap.second
            }
        })
    }
}
