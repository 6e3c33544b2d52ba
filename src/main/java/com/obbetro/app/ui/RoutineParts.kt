package com.obbetro.app.ui

import com.obbetro.shared.s
import com.obbetro.shared.truthy
import android.app.TimePickerDialog
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.WhenParser
import com.obbetro.shared.long_
import java.util.Calendar

/** View-time split of Routine — two groups, three cards. */
object RoutineSplit {
    data class Split(
        val todays: List<Json>,
        val later: List<Json>,
        val expired: List<Json>,
        val openCount: Int,
    )

    /** Splits items into today's, later and expired cards plus today's open count. */
    fun split(items: List<Json>, today: String): Split {
        fun due(i: Json) = i["due_date"]?.toString() ?: ""
        fun rep(i: Json) = i["chore_id"] != null
        fun exp(i: Json) = i["chore_status"] == "expired"
        /**
         * Non-repeating items always land here. Repeating ones stay only when due exactly today
         * and not expired.
         */
        val todays = items.filterNot { i ->
            (rep(i) && (due(i) != today || exp(i))) || (rep(i) && due(i) > today)
        }
        /**
         * Dates compare as strings, so they must share a sortable form such as yyyy-MM-dd. A
         * missing occurrence_date becomes "" and sorts before any day.
         */
        val later = items.filter { i ->
            if (!rep(i) || due(i) <= today) false
            else if (truthy(i["checked"])) (s(i["occurrence_date"]) ?: "") <= today
            else true
        }
        /**
         * A non-repeating expired item appears both here and in todays.
         */
        val expiredCards = items.filter { exp(it) }
        /**
         * Expired items never count as open.
         */
        val openCount = todays.count { !truthy(it["checked"]) && !exp(it) }
        return Split(todays, later, expiredCards, openCount)
    }

    /** Header for today's group with the open count. */
    fun head(open: Int) = "Today · $open to go"
}

/*
 * Builds the missed-task UI under a routine: the "Moved to later" rows, a tappable "N missed"
 * line, a sheet listing missed rows by day, and a time dialog for moving them. RoutineMore
 * passes the split's expired rows to MissedLine, and tapping that line shows MissedSheet. Each row
 * button in the sheet goes through go. A dismiss is reported straight to onMissed. A move is
 * stored as pending state, which shows MissedTimeDialog, and the picked time then reaches onMissed
 * as action, ids and time (or null). When onMissed is null the sheet is read-only and shows no
 * action buttons.
 */
/**
 * The parent-chosen move-time picker: a required "Time" for a move to
 * later today, an optional one (with "No Time") for a move to tomorrow.
 */
@Composable
fun MissedTimeDialog(title: String, what: String?, optional: Boolean, onPick: (String) -> Unit, onClose: () -> Unit) {
    val p = LocalPalette.current
    val ctx = LocalContext.current
    // Captured once, so the default time does not shift on recomposition; the Move check uses a
    // fresh Calendar instead.
    val now = remember { Calendar.getInstance() }
    // A tomorrow move starts with no time, while a later-today move starts at
    // MissedRules.defaultLater of the current hour and minute.
    var time by remember { mutableStateOf(if (optional) "" else MissedRules.defaultLater(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE))) }
    var err by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onClose,
        modifier = Modifier.testTag("mt-dialog"),
        title = {
            Text(title, color = p.text)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                if (!what.isNullOrBlank()) {
                    Text(what, color = p.muted, fontSize = 14.sp)
                }
                Text(if (optional) "Time (Optional)" else "Time", color = p.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                BtnRow(modifier = Modifier.fillMaxWidth()) {
                    RowBtn(if (time.isBlank()) "Pick a Time" else WhenParser.fmtTime(time), tag = "mt-time") {
                        // Start the picker at the current pick, or 08:00 when none.
                        val parts = time.split(":").mapNotNull { it.toIntOrNull() }
                        // For a pick of "14:30" the parts are [14, 30]. A blank pick splits to
                        // [""], which toIntOrNull drops, so the picker opens at 8 and 0.
                        // WhenParser.h24 sets whether the clock shows 24-hour time.
                        TimePickerDialog(ctx, { _, h, m ->
                            time = String.format("%02d:%02d", h, m)
                            // A fresh pick hides any earlier validation message until Move checks
                            // again.
                            err = null
                        }, parts.getOrNull(0) ?: 8, parts.getOrNull(1) ?: 0, WhenParser.h24).show()
                    }
                    // Only optional dialogs with a time set offer "No Time", which clears the pick
                    // back to blank.
                    if (optional && time.isNotBlank()) {
                        RowBtn("No Time", tag = "mt-notime") { time = "" }
                    }
                }
                // Set only by a failed Move, so the message appears after the first rejected
                // confirm.
                err?.let {
                    Text(it, modifier = Modifier.testTag("mt-err"), color = p.muted, fontSize = 13.sp)
                }
            }
        },
        dismissButton = { DlgBtn(onClose, Modifier.testTag("mt-cancel"), primary = false) { Text("Cancel") } },
        confirmButton = {
            DlgBtn({
                val c = Calendar.getInstance()
                // Optional moves skip validation, so a blank or any time passes; a later-today
                // time is checked against the clock at the moment of the tap.
                val e = if (optional) null else MissedRules.laterError(time, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))
                // On error the dialog stays open showing the message, and nothing is reported.
                if (e != null) {
                    err = e
                } else {
                    // onPick runs before onClose, so the caller gets the time before the dialog's
                    // owner clears its pending state.
                    onPick(time)
                    onClose()
                }
            }, Modifier.testTag("mt-move")) { Text("Move") }
        },
        onClose = onClose,
    )
}

/** The rows below the routine list: the "Moved to later" rows and the missed line. */
@Composable
internal fun RoutineMore(
    sp: RoutineSplit.Split,
    list: Map<String, Any?>?,
    ops: ItemOps,
    canWrite: Boolean,
    today: String?,
    onMissed: ((String, List<Long>, String?) -> Unit)? = null,
) {
    val p = LocalPalette.current
    Column(modifier = Modifier.fillMaxWidth().testTag("routine-more"), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // The heading and rows appear only when something has been moved to later. Each row
        // renders through ItemRow with the same write access and day as the main list.
        if (sp.later.isNotEmpty()) {
            Text("Moved to later", modifier = Modifier.padding(top = 8.dp), color = p.text, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            sp.later.forEach { m ->
                ItemRow(m, list, ops, canWrite = canWrite, today = today)
            }
        }
        // MissedLine draws nothing when there are no expired rows.
        MissedLine(sp.expired, onMissed)
    }
}

/** The "N missed" line that opens the missed sheet on tap. */
@Composable
fun MissedLine(rows: List<Map<String, Any?>>, onMissed: ((String, List<Long>, String?) -> Unit)?) {
    // With no missed rows nothing is drawn, not even an empty line.
    if (rows.isEmpty()) return
    val p = LocalPalette.current
    // Local to this line; the sheet's onClose resets it.
    var open by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp).heightIn(min = 44.dp).clip(chamfer7).background(p.card)
            .clickable { open = true }.padding(horizontal = 12.dp).testTag("missed-line"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Filled.ChevronRight,
            null,
            Modifier.size(22.dp),
            tint = p.muted,
        )
        Spacer(Modifier.width(6.dp))
        // The label text comes from MissedRules.line for the row count.
        Text(MissedRules.line(rows.size), color = p.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.8.sp)
    }
    // The sheet shows over the line while open is true.
    if (open) MissedSheet(rows, onMissed) { open = false }
}

/** The missed-rows dialog: rows by day, each moved or dismissed when onMissed is given. */
@Composable
fun MissedSheet(rows: List<Map<String, Any?>>, onMissed: ((String, List<Long>, String?) -> Unit)?, onClose: () -> Unit) {
    val p = LocalPalette.current
    // Rows without a readable id are skipped, so "Move All" covers only rows that have one.
    val allIds = rows.mapNotNull { long_(it["id"]) }
    // Close once every missed row is handled.
    LaunchedEffect(rows.size) {
        // Keyed on the count, so the effect reruns as handled rows drop out, and the sheet closes
        // itself when the count reaches zero.
        if (rows.isEmpty()) onClose()
    }
    // The pick opens a time dialog naming the moved task; picking a time then moves.
    var move by remember { mutableStateOf<Triple<String, List<Long>, String?>?>(null) }
    fun go(action: String, ids: List<Long>) {
        // With exactly one id, such as [7], the text of the row with id 7 names the task in the
        // dialog. For several ids it is null, so no task line shows.
        val one = if (ids.size == 1) rows.firstOrNull { long_(it["id"]) == ids[0] }?.get("text")?.toString() else null
        // Dismiss needs no time and is reported at once. "later" and "tomorrow" first open the
        // time dialog.
        if (action == "dismiss") onMissed?.invoke(action, ids, null) else move = Triple(action, ids, one)
    }
    val moved = move
    if (moved != null) {
        val (action, ids, one) = moved
        // "tomorrow" gives "Move to Tomorrow". A later move with 3 ids gives "Move All to Later
        // Today", and with 1 id gives "Move to Later Today".
        val moveTitle = if (action == "tomorrow") "Move to Tomorrow" else if (ids.size > 1) "Move All to Later Today" else "Move to Later Today"
        // Only a tomorrow move makes the time optional. A blank pick reaches onMissed as null, and
        // closing the dialog clears the pending move.
        MissedTimeDialog(title = moveTitle, what = one, optional = action == "tomorrow", onPick = { onMissed?.invoke(action, ids, it.ifBlank { null }) }, onClose = { move = null })
    }
    AlertDialog(
        onDismissRequest = onClose,
        modifier = Modifier.testTag("missed-sheet"),
        title = {
            Text("Missed (${rows.size})", color = p.text)
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start,
            ) {
                // A bulk move is offered only to someone who can act, and only when there is more
                // than one row.
                if (onMissed != null && rows.size > 1) {
                    RowBtn("Move All to Later Today", kind = BtnKind.Primary, tag = "missed-all", modifier = Modifier.fillMaxWidth()) {
                        go("later", allIds)
                    }
                }
                if (onMissed == null) {
                    Text("Only a grown-up with edit access can change these.", color = p.muted, fontSize = 13.sp)
                }
                // MissedRules.byDay groups the rows. A blank day key is headed "Earlier", and any
                // other key shows its short day name, upper-cased.
                MissedRules.byDay(rows).forEach { (day, list) ->
                    Text((if (day.isBlank()) "Earlier" else RepeatRules.shortDay(day)).uppercase(), modifier = Modifier.padding(top = 8.dp), color = p.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                    list.forEach { m ->
                        val mid = long_(m["id"]) ?: 0L
                        Column(modifier = Modifier.fillMaxWidth().clip(chamfer7).background(p.card).padding(10.dp).testTag("missed-row-$mid"), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            Text(m["text"].toString(), color = p.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                            if (onMissed != null) {
                                BtnRow(modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
                                    RowBtn("Later Today", tag = "missed-later-$mid") { go("later", listOf(mid)) }
                                    RowBtn("Tomorrow", tag = "missed-tomorrow-$mid") { go("tomorrow", listOf(mid)) }
                                    // Each button acts on this row alone, through the same go path
                                    // as the bulk move.
                                    RowBtn("Dismiss", tag = "missed-dismiss-$mid") { go("dismiss", listOf(mid)) }
                                }
                            }
                        }
                    }
                }
                // The note about moved and dismissed tasks shows only when actions are available.
                if (onMissed != null) {
                    Text("Moved tasks can be ticked off as usual. Dismissed ones don't count for that day.", color = p.muted, fontSize = 12.sp)
                }
            }
        },
        confirmButton = { DlgBtn(onClose, Modifier.testTag("missed-close"), primary = false) { Text("Close") } },
        onClose = onClose,
    )
}
