/*
 * Draws one shifts list as a month calendar and hosts every dialog that works on it. The anchor
 * date picks the month; ShiftMath.viewRange turns it into the from/to window that forms the load's
 * key and URL, so moving the month starts a fresh load. The loaded map is wrapped in a ShiftBoard,
 * and the grid, the swap rows and every dialog read it. A single dlg state holds at most one open
 * dialog: sheets move between one another by handing a new ShiftDlg to show, close by setting it
 * to null, and each change to the server runs inside c.act.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.J
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

/**
 * A shifts list: a month calendar of who works when. Tapping a day adds a shift of a type for a
 * person, or opens one of the day's shifts to edit, copy, swap or delete it; the bar opens the
 * shift types, rotations, reminders, hours and pay, and the export to a calendar. The month's grid is read from
 * GET /api/lists/{id}/shifts?from=&to= (the window of [ShiftMath.viewRange]).
 */
@Composable
fun ShiftsScreen(c: Ctx, listId: Long, list: Map<String, Any?>?, menu: @Composable RowScope.() -> Unit) {
    val p = LocalPalette.current
    // rememberSaveable keeps the anchor, an ISO date string, across configuration changes; it
    // starts at the device's date.
    var anchor by rememberSaveable { mutableStateOf(LocalDate.now().toString()) }
    // Both ends of the window go into the query and into ShiftBoard, so a new anchor gives a new
    // cache key and a new load.
    val (from, to) = ShiftMath.viewRange("month", anchor)
    val (d, err) = c.load("shifts$listId", "/api/lists/$listId/shifts?from=$from&to=$to")
    val pins = c.load("shpins$listId", "/api/pins").first
    // The list counts as pinned when any pin has kind "list" and a ref_id equal to listId.
    val pinned = jobjs(pins?.get("pins")).any { it["kind"] == "list" && long_(it["ref_id"]) == listId }
    // Plain remember, so an open dialog is dropped on a configuration change while the month
    // survives.
    var dlg by remember { mutableStateOf<ShiftDlg?>(null) }
    val name = list?.get("name")?.toString() ?: "Shifts"
    // Stays null until the load has data; the grid and every dialog need it.
    val b = d?.let { ShiftBoard(it, from, to) }
    Page(title = name, sub = ShiftMath.monthLabel(anchor), onBack = c.back, menu = {
        IconButton({ c.act { pinToggle(c, pinned, listId, name) } }, Modifier.testTag("sh-pin")) {
            Icon(if (pinned) Icons.Filled.PushPin else Icons.Outlined.PushPin, if (pinned) "Unpin" else "Pin",
                tint = if (pinned) p.accent else p.muted)
        }
        menu()
    }) {
        // With no data yet, a failed load shows its error and a pending one a spinner; returning
        // from Page leaves the grid undrawn.
        if (b == null) { if (err != null) ErrLine(err) else Loading(); return@Page }
        Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp, 4.dp, 12.dp, 120.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // shiftMonth moves the anchor by whole months; the changed window reloads the
                // grid.
                RowBtn("‹", tag = "sh-prev") { anchor = ShiftMath.shiftMonth(anchor, -1) }
                Text(ShiftMath.monthLabel(anchor), Modifier.weight(1f).testTag("sh-month"), color = p.text, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                // Today jumps to the board's today, which is the server's date when it sends one.
                RowBtn("Today", tag = "sh-today") { anchor = b.today }
                RowBtn("›", tag = "sh-next") { anchor = ShiftMath.shiftMonth(anchor, 1) }
            }
            BtnRow {
                RowBtn("Shift Types", tag = "sh-types") { dlg = ShiftDlg.Types }
                RowBtn("Rotations", tag = "sh-rots") { dlg = ShiftDlg.Rotations }
                RowBtn("Reminders", tag = "sh-remind") { dlg = ShiftDlg.Remind }
                RowBtn("Hours and Pay", tag = "sh-pay") { dlg = ShiftDlg.Pay() }
                RowBtn("Export", tag = "sh-export") { dlg = ShiftDlg.Export }
            }
            // anchor.take(7) is the year-month prefix of the ISO date, which MonthGrid compares
            // against each day; a tap opens that day with no person preset.
            MonthGrid(b, anchor.take(7)) { day -> dlg = ShiftDlg.Day(day, null) }
            Swaps(c, b)
        }
    }
    // No dialog is open, so nothing more is drawn. Dialogs come after Page, so they sit over the
    // screen.
    val x = dlg ?: return
    // With no board the dialog is not drawn, but dlg keeps its value, so it shows again once a
    // board exists.
    if (b == null) return
    val close = { dlg = null }
    val show: (ShiftDlg) -> Unit = { dlg = it }
    // Each ShiftDlg case maps to one sheet. close clears dlg and show replaces it, so sheets chain
    // without stacking. A Confirm closes itself before its action runs through confirmRun.
    when (x) {
        is ShiftDlg.Day -> DaySheet(c, listId, b, x, close, show)
        is ShiftDlg.Edit -> ShiftSheet(c, listId, b, x.s, close, show)
        is ShiftDlg.Confirm -> AlertDialog(onDismissRequest = close, modifier = Modifier.testTag("sh-confirmsheet"),
            title = { Text(x.title) }, text = { Text(x.text) }, confirm = true,
            confirmButton = { DlgBtn({ close(); c.act { confirmRun(x) } }, Modifier.testTag("sh-confirm"), danger = x.danger) { Text(x.ok) } },
            dismissButton = { DlgBtn(close, primary = false) { Text("Cancel") } })
        is ShiftDlg.Copy -> CopySheet(c, listId, x.s, close)
        is ShiftDlg.Swap -> SwapSheet(c, b, x.s, close)
        is ShiftDlg.Types -> AlertDialog(onDismissRequest = close, modifier = Modifier.testTag("sh-typesheet"),
            title = { Text("Shift Types") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The hint appears only when there are no unarchived types; archived ones are
                    // left out of this list but remain in b.types, so older shifts and patterns
                    // still find them.
                    if (b.live.isEmpty()) Text("Shift types are your colours: Day, Evening, Night or your own, with times and a break.", color = LocalPalette.current.muted)
                    // Rows open the type form only for writers. Pay is appended only above zero,
                    // e.g. pay_cents 1850 reads "18.50 an hour".
                    b.live.forEach { t ->
                        AtCard(Modifier.testTag("sh-typerow-${t["id"]}"), color = colorOf(t), onClick = if (b.canWrite) ({ show(ShiftDlg.TypeForm(t)) }) else null) {
                            Text(listOfNotNull(s(t["name"]), s(t["code"])?.let { "($it)" }).joinToString(" "), fontWeight = FontWeight.Bold, color = LocalPalette.current.text)
                            Text(ShiftMath.range(t) + ((long_(t["pay_cents"]) ?: 0L).takeIf { it > 0 }?.let { " · ${money(it)} an hour" } ?: ""), color = LocalPalette.current.muted, fontSize = 13.sp)
                        }
                    }
                }
            },
            confirmButton = { if (b.canWrite) DlgBtn({ show(ShiftDlg.TypeForm(null)) }, Modifier.testTag("sh-typeadd")) { Text("+ Add Type") } },
            dismissButton = { DlgBtn(close, primary = false) { Text("Close") } })
        is ShiftDlg.TypeForm -> TypeSheet(c, listId, b, x.t, close, show)
        is ShiftDlg.Rotations -> AlertDialog(onDismissRequest = close, modifier = Modifier.testTag("sh-rotsheet"),
            title = { Text("Rotations") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (b.rotations.isEmpty()) Text("A rotation repeats a pattern of shifts, like 4 on 4 off, for one person.", color = LocalPalette.current.muted)
                    b.rotations.forEach { r ->
                        AtCard(Modifier.testTag("sh-rot-${r["id"]}"), onClick = if (b.canWrite) ({ show(ShiftDlg.RotForm(r)) }) else null) {
                            // The owner's name comes from b.who, which reads "Someone" for a
                            // person no longer on the list.
                            Text("${s(r["name"]) ?: "Rotation"} · ${b.who(r["user_id"])}", fontWeight = FontWeight.Bold, color = LocalPalette.current.text)
                            // The stored pattern ids are turned back into text using all types,
                            // archived ones included.
                            Text(ShiftMath.patternText(ids(r["pattern"]), b.types), color = LocalPalette.current.muted, fontSize = 13.sp)
                            // Delete opens a confirmation rather than deleting at once.
                            if (b.canWrite) RowBtn("Delete", BtnKind.TextDanger, "sh-rotdel-${r["id"]}") { show(ShiftDlg.RotDelete(r)) }
                        }
                    }
                }
            },
            confirmButton = { if (b.canWrite) DlgBtn({ show(ShiftDlg.RotForm(null)) }, Modifier.testTag("sh-rotadd")) { Text("+ Add Rotation") } },
            dismissButton = { DlgBtn(close, primary = false) { Text("Close") } })
        is ShiftDlg.RotForm -> RotSheet(c, listId, b, x.r, close)
        is ShiftDlg.RotDelete -> {
            // keep starts true, so past shifts stay unless the box is cleared. The state is
            // remembered inside this branch, so it starts over each time the confirmation opens.
            val keep = remember { mutableStateOf(true) }
            AlertDialog(onDismissRequest = close, modifier = Modifier.testTag("sh-rotdelsheet"), confirm = true,
                title = { Text("Delete Rotation?") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Its shifts come off the calendar.")
                        // The pick flips keep, and its current value goes to rotationDelete when
                        // Delete is pressed.
                        Picks { Pick("Keep Past Shifts", keep.value, "sh-keeppast") { keep.value = !keep.value } }
                    }
                },
                confirmButton = { DangerBtn({ close(); c.act { rotationDelete(c, x, keep) } }, Modifier.testTag("sh-rotdelgo")) { Text("Delete") } },
                dismissButton = { DlgBtn(close, primary = false) { Text("Cancel") } })
        }
        is ShiftDlg.Pay -> PaySheet(c, listId, b, x.forId, anchor.take(7), close)
        is ShiftDlg.Remind -> RemindSheet(c, listId, b, close)
        is ShiftDlg.Export -> ExportSheet(c, listId, b, name, close)
    }
}

/** What the screen reads of one window of the shifts: shifts, types, rotations, open swaps, people, pay. */
internal class ShiftBoard(d: Map<String, Any?>, val from: String, val to: String) {
    val shifts = jobjs(d["shifts"])
    val types = jobjs(d["types"])
    /**
     * live leaves out archived types. Pickers and the Types list use live, while id lookups
     * (patterns, previews, pay) use every type.
     */
    val live = types.filter { !truthy(it["archived"]) }
    val rotations = jobjs(d["rotations"])
    val swaps = jobjs(d["swaps"])
    val people = jobjs(d["people"])
    val pay = jobjs(d["pay"])
    /**
     * Missing settings or prefs become empty objects, so later reads see absent keys rather than a
     * null map.
     */
    val settings = o(d["settings"]) ?: J.obj()
    val prefs = o(d["prefs"]) ?: J.obj()
    val me = long_(d["me"])
    val manage = truthy(d["can_manage"])
    /**
     * Any role other than "viewer", including a missing one, counts as able to write.
     */
    val canWrite = d["role"] != "viewer"
    /**
     * The server's today wins and the device date is only a fallback. It marks the today cell,
     * bounds the shifts offered in return for a swap, and seeds a new rotation's start.
     */
    val today = s(d["today"]) ?: LocalDate.now().toString()
    /** My calendar link to this list's shifts, for Apple Calendar, once I've made one. */
    val export = s(d["export"])
    /**
     * byDay files the window's shifts under each date. An entry with cont set is a shift shown on
     * the day after its own, so the grid adds an arrow and the day sheet adds "(from the day
     * before)".
     */
    val days = ShiftMath.byDay(shifts, from, to)

    /** A person's name by id; "Someone" when they're not on the list. */
    fun who(id: Any?): String = people.firstOrNull { long_(it["id"]) == long_(id) }?.let { ShiftNameRef11(it) } ?: "Someone"
}

/**
 * Entries that aren't numbers become 0L, the id the rotation preview draws as an empty day.
 */
private fun ids(v: Any?): List<Long> = a(v)?.map { long_(it) ?: 0L } ?: emptyList()

/**
 * Cents to a two-decimal string in the US locale, so the separator is always a dot, e.g. 1850
 * gives "18.50"; the forms read a comma back as a dot.
 */
private fun money(cents: Long): String = String.format(Locale.US, "%.2f", cents / 100.0)

/** A type's or shift's colour, the palette's second accent when it has none. */
@Composable
private fun colorOf(m: Map<String, Any?>): Color =
    s(m["color"])?.takeIf { ShiftMath.isColor(it) }?.let { hex(it) } ?: LocalPalette.current.accent2

/** The month as weeks of seven days; each day lists its shifts and opens on a tap. */
@Composable
private fun MonthGrid(b: ShiftBoard, month: String, onDay: (String) -> Unit) {
    val p = LocalPalette.current
    // monthGrid gives ISO day strings that are laid out seven to a row below, days from
    // neighbouring months included.
    val grid = ShiftMath.monthGrid(month)
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row {
            // The header takes its weekday names from the first row, so it follows whatever
            // weekday monthGrid starts on, named in UsDate.LOCALE.
            grid.take(7).forEach { day ->
                Text(LocalDate.parse(day).dayOfWeek.getDisplayName(TextStyle.SHORT, UsDate.LOCALE), Modifier.weight(1f),
                    color = p.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
        grid.chunked(7).forEach { week ->
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                week.forEach { day ->
                    Column(Modifier.weight(1f).heightIn(min = 64.dp).border(1.dp, if (day == b.today) p.accent else p.line)
                        .clickable { onDay(day) }.testTag("sh-day-$day").padding(3.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // Days outside the month's prefix are muted. Today is bold, and the cell
                        // border above draws it in the accent colour.
                        Text(LocalDate.parse(day).dayOfMonth.toString(), color = if (day.startsWith(month)) p.text else p.muted,
                            fontSize = 12.sp, fontWeight = if (day == b.today) FontWeight.ExtraBold else FontWeight.Normal)
                        // A day with no entry in b.days draws no chips.
                        b.days[day]?.forEach { e ->
                            val col = colorOf(e.shift)
                            // A chip shows the shift's code, else the first three letters of its
                            // name, else a bullet, plus an arrow for a carried-over entry.
                            Text((s(e.shift["code"]) ?: s(e.shift["name"])?.take(3) ?: "•") + if (e.cont) "→" else "",
                                Modifier.fillMaxWidth().border(1.dp, col).padding(horizontal = 2.dp),
                                color = col, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                        }
                    }
                }
            }
        }
    }
}

/** Open swaps: the one asked accepts or declines; the one asking, or the list's owner, cancels. */
@Composable
private fun Swaps(c: Ctx, b: ShiftBoard) {
    // With no open swaps the section, heading included, is left out.
    if (b.swaps.isEmpty()) return
    SectionHead("Swaps")
    b.swaps.forEach { w ->
        val sh = o(w["shift"]) ?: J.obj()
        // The viewer's role in this swap: "to" when me equals to_id, "from" when it equals
        // from_id, else "owner" for managers, else null. The order matters: a manager who is also
        // the one asked acts as "to".
        val role = when (b.me) { long_(w["to_id"]) -> "to"; long_(w["from_id"]) -> "from"; else -> if (b.manage) "owner" else null }
        AtCard(Modifier.testTag("sh-swaprow-${w["id"]}")) {
            // Missing date or name parts render as empty strings rather than hiding the line.
            Text("${b.who(w["from_id"])} → ${b.who(w["to_id"])}: ${s(sh["date"])?.let { ShiftMath.dayShort(it) } ?: ""} ${s(sh["name"]) ?: ""}",
                color = LocalPalette.current.text, fontWeight = FontWeight.Bold)
            // Shown only when the swap offers a shift in return.
            o(w["to_shift"])?.let { t -> Text("In return: ${s(t["date"])?.let { ShiftMath.dayShort(it) } ?: ""} ${s(t["name"]) ?: ""}", color = LocalPalette.current.muted, fontSize = 13.sp) }
            s(w["note"])?.let { Text(it, color = LocalPalette.current.muted, fontSize = 13.sp) }
            BtnRow {
                // Each triple holds the action, the button label and the note shown afterwards.
                for ((act, label, msg) in listOf(Triple("accept", "Accept", "Swap accepted"), Triple("decline", "Decline", "Swap declined"), Triple("cancel", "Cancel Swap", "Swap canceled")))
                    // swapNext decides from the swap's state, the action and the viewer's role
                    // whether the action is allowed; a null answer hides the button.
                    if (ShiftMath.swapNext(s(w["state"]), act, role) != null)
                        RowBtn(label, if (act == "accept") BtnKind.Primary else BtnKind.Plain, "sh-swap$act-${w["id"]}") { c.act { shSwapAct(c, w, act, msg) } }
            }
        }
    }
}

/** One day: its shifts (a tap edits one) and, for writers, who works and a type to add. */
@Composable
private fun DaySheet(c: Ctx, listId: Long, b: ShiftBoard, x: ShiftDlg.Day, close: () -> Unit, show: (ShiftDlg) -> Unit) {
    // Starts at the preset person, else me; when both are null no person is picked, and the add
    // picks are handed that null state.
    val who = remember { mutableStateOf(x.forId ?: b.me) }
    AlertDialog(onDismissRequest = close, modifier = Modifier.testTag("sh-daysheet"),
        title = { Text(ShiftMath.dayLong(x.day)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                b.days[x.day]?.forEach { e ->
                    val sh = e.shift
                    // Non-writers see the day's shifts but cannot open them.
                    AtCard(Modifier.testTag("sh-shift-${sh["id"]}"), color = colorOf(sh), onClick = if (b.canWrite) ({ show(ShiftDlg.Edit(sh)) }) else null) {
                        Text("${b.who(sh["user_id"])} · ${s(sh["name"]) ?: "Shift"}" + if (e.cont) " (from the day before)" else "",
                            color = LocalPalette.current.text, fontWeight = FontWeight.Bold)
                        // The duration is appended only when ShiftMath.minutes is above zero.
                        Text(ShiftMath.range(sh) + (if (ShiftMath.minutes(sh) > 0) " · ${ShiftMath.hm(ShiftMath.minutes(sh))}" else ""),
                            color = LocalPalette.current.muted, fontSize = 13.sp)
                    }
                }
                // Only writers get the person picks and the add picks.
                if (b.canWrite) {
                    Text("Who", color = LocalPalette.current.muted, fontWeight = FontWeight.Bold)
                    Picks { b.people.forEach { u -> Pick(ShiftNameRef11(u), who.value == long_(u["id"]), "sh-who-${u["id"]}") { who.value = long_(u["id"]) } } }
                    Text("Add", color = LocalPalette.current.muted, fontWeight = FontWeight.Bold)
                    if (b.live.isEmpty()) Text("Add shift types first: Day, Evening, Night or your own.", color = LocalPalette.current.muted)
                    Picks {
                        // Picking a type closes the sheet and adds the shift at once for the
                        // chosen person; the person goes over as the state, not a copy of its
                        // value.
                        b.live.forEach { t -> Pick(s(t["name"]) ?: "Shift", false, "sh-add-${t["id"]}") { close(); c.act { addShiftOfType(c, listId, x.day, t, who) } } }
                        // Other Times opens the shift form with a date and person but no id, so
                        // ShiftSheet treats it as a new shift.
                        Pick("Other Times", false, "sh-add-other") { show(ShiftDlg.Edit(J.obj("date" to x.day, "user_id" to who.value))) }
                    }
                }
            }
        },
        confirmButton = { DlgBtn(close, primary = false, modifier = Modifier.testTag("sh-dayclose")) { Text("Done") } })
}

/** A new shift (a map without an id) or an existing one: type, times, break, note; copy, swap, delete. */
@Composable
private fun ShiftSheet(c: Ctx, listId: Long, b: ShiftBoard, sh: Map<String, Any?>, close: () -> Unit, show: (ShiftDlg) -> Unit) {
    // No id means a new shift. Copy, Swap and Delete need an id, so they are hidden for it.
    val isNew = sh["id"] == null
    var typeId by remember { mutableStateOf(long_(sh["type_id"])) }
    var off by remember { mutableStateOf(truthy(sh["off"])) }
    var start by remember { mutableStateOf(s(sh["start"]) ?: "") }
    var end by remember { mutableStateOf(s(sh["end"]) ?: "") }
    var brk by remember { mutableStateOf((long_(sh["break_min"]) ?: 0L).toString()) }
    var note by remember { mutableStateOf(s(sh["note"]) ?: "") }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(onDismissRequest = close, modifier = Modifier.testTag("sh-edit"),
        title = { Text(if (isNew) "New Shift" else "Edit Shift") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${ShiftMath.dayLong(sh["date"].toString())} · ${b.who(sh["user_id"])}", color = LocalPalette.current.muted)
                Picks {
                    b.live.forEach { t ->
                        Pick(s(t["name"]) ?: "Shift", typeId == long_(t["id"]), "sh-type-${t["id"]}") {
                            // Picking a type copies its off flag, times and break into the form,
                            // overwriting anything typed; the note is kept.
                            typeId = long_(t["id"]); off = truthy(t["off"])
                            start = s(t["start"]) ?: ""; end = s(t["end"]) ?: ""; brk = (long_(t["break_min"]) ?: 0L).toString()
                        }
                    }
                    // Day Off toggles on its own, so a working type can still be marked off.
                    Pick("Day Off", off, "sh-off") { off = !off }
                }
                // The times and break can be edited only for a working shift.
                if (!off) {
                    PlainField(start, { start = it; error = null }, "Start", placeholder = "09:00", tag = "sh-start")
                    PlainField(end, { end = it; error = null }, "End", placeholder = "17:00", tag = "sh-end")
                    // Only digits are kept, so the break always parses as whole minutes or is
                    // empty.
                    PlainField(brk, { brk = it.filter(Char::isDigit) }, "Break (Minutes)", keyboard = KeyboardType.Number, tag = "sh-break")
                }
                PlainField(note, { note = it }, "Note", tag = "sh-note")
                FormError(error)
                if (!isNew) BtnRow {
                    RowBtn("Copy to Days", tag = "sh-copy") { show(ShiftDlg.Copy(sh)) }
                    RowBtn("Swap", tag = "sh-swap") { show(ShiftDlg.Swap(sh)) }
                    RowBtn("Delete", BtnKind.Danger, "sh-delete") {
                        // Delete goes through the shared Confirm dialog, whose action deletes by
                        // this shift's id.
                        show(ShiftDlg.Confirm("Delete This Shift?", "${ShiftMath.dayLong(sh["date"].toString())} · ${ShiftMath.range(sh)}", "Delete", true) { deleteShift(c, sh["id"]) })
                    }
                }
            }
        },
        confirmButton = {
            DlgBtn({
                // The times are checked only for a working shift; a day off saves whatever the
                // fields hold.
                if (!off && (!ShiftMath.isTime(start) || !ShiftMath.isTime(end))) { error = "Times are like 09:00 or 17:30"; return@DlgBtn }
                // A day off sends null times and a zero break, an empty break sends 0, and a blank
                // note is sent as null.
                val body = J.obj("date" to sh["date"], "type_id" to typeId, "off" to off, "start" to if (off) null else start,
                    "end" to if (off) null else end, "break_min" to if (off) 0L else (brk.toLongOrNull() ?: 0L), "note" to note.trim().ifEmpty { null })
                // The sheet closes before the save runs, so this form's error line covers only the
                // time check.
                close()
                c.act { saveShift(isNew, c, listId, body, sh) }
            }, Modifier.testTag("sh-save")) { Text("Save") }
        },
        dismissButton = { DlgBtn(close, primary = false) { Text("Cancel") } })
}

/** Copies a shift onto picked days of the two weeks after it. */
@Composable
private fun CopySheet(c: Ctx, listId: Long, sh: Map<String, Any?>, close: () -> Unit) {
    // The picked days are ISO strings; a set, so a day is held at most once.
    val picked = remember { mutableStateOf(setOf<String>()) }
    AlertDialog(onDismissRequest = close, modifier = Modifier.testTag("sh-copysheet"),
        title = { Text("Copy to Days") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${s(sh["name"]) ?: "Shift"} · ${ShiftMath.range(sh)}", color = LocalPalette.current.muted)
                // The fourteen days after the shift's own date are offered, each shown in short
                // form. Copy stays disabled until at least one is picked.
                Picks {
                    (1..14).map { ShiftMath.addDays(sh["date"].toString(), it) }.forEach { day ->
                        Pick(ShiftMath.dayShort(day), day in picked.value, "sh-copy-$day") {
                            // A tap toggles the day in or out of the set.
                            picked.value = if (day in picked.value) picked.value - day else picked.value + day
                        }
                    }
                }
            }
        },
        confirmButton = { DlgBtn({ close(); c.act { copyShiftToDates(c, listId, sh, picked) } }, Modifier.testTag("sh-copygo"), enabled = picked.value.isNotEmpty()) { Text("Copy") } },
        dismissButton = { DlgBtn(close, primary = false) { Text("Cancel") } })
}

/** Asks someone to take a shift, optionally for one of theirs in return. */
@Composable
private fun SwapSheet(c: Ctx, b: ShiftBoard, sh: Map<String, Any?>, close: () -> Unit) {
    // 0 stands for no one picked; Ask stays disabled until a person is chosen.
    val to = remember { mutableStateOf(0L) }
    // 0 means nothing is offered in return; changing the person resets it.
    val theirs = remember { mutableStateOf(0L) }
    val note = remember { mutableStateOf("") }
    AlertDialog(onDismissRequest = close, modifier = Modifier.testTag("sh-swapsheet"),
        title = { Text("Swap This Shift") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Who takes it?", color = LocalPalette.current.muted, fontWeight = FontWeight.Bold)
                Picks {
                    // The shift's current holder is left out of the choices.
                    b.people.filter { long_(it["id"]) != long_(sh["user_id"]) }.forEach { u ->
                        Pick(ShiftNameRef11(u), to.value == long_(u["id"]), "sh-swapto-${u["id"]}") { to.value = long_(u["id"]) ?: 0L; theirs.value = 0L }
                    }
                }
                // Return shifts are the picked person's shifts dated today or later, compared as
                // ISO strings, and only those in the loaded window, since the board holds no
                // others.
                val mine = b.shifts.filter { long_(it["user_id"]) == to.value && it["date"].toString() >= b.today }
                if (mine.isNotEmpty()) {
                    Text("Their shift in return (optional)", color = LocalPalette.current.muted, fontWeight = FontWeight.Bold)
                    Picks {
                        mine.forEach { t ->
                            val id = long_(t["id"]) ?: 0L
                            Pick("${ShiftMath.dayShort(t["date"].toString())} ${s(t["name"]) ?: ""}", theirs.value == id, "sh-theirs-$id") {
                                // Tapping the chosen return shift again clears it.
                                theirs.value = if (theirs.value == id) 0L else id
                            }
                        }
                    }
                }
                PlainField(note.value, { note.value = it }, "Note", tag = "sh-swapnote")
            }
        },
        confirmButton = { DlgBtn({ close(); c.act { shSwap(c, sh, to, theirs, note) } }, Modifier.testTag("sh-swapgo"), enabled = to.value != 0L) { Text("Ask") } },
        dismissButton = { DlgBtn(close, primary = false) { Text("Cancel") } })
}

/** Adds a shift type (t null) or edits one: name, code, times, break, colour, pay. */
@Composable
private fun TypeSheet(c: Ctx, listId: Long, b: ShiftBoard, t: Map<String, Any?>?, close: () -> Unit, show: (ShiftDlg) -> Unit) {
    var name by remember { mutableStateOf(s(t?.get("name")) ?: "") }
    var code by remember { mutableStateOf(s(t?.get("code")) ?: "") }
    var off by remember { mutableStateOf(truthy(t?.get("off"))) }
    var start by remember { mutableStateOf(s(t?.get("start")) ?: "") }
    var end by remember { mutableStateOf(s(t?.get("end")) ?: "") }
    var brk by remember { mutableStateOf((long_(t?.get("break_min")) ?: 0L).toString()) }
    // A new type takes the palette colour at the count of live types, wrapping around, e.g. with 3
    // live types it takes index 3 modulo the palette size.
    var color by remember { mutableStateOf(s(t?.get("color")) ?: ShiftMath.PALETTE[b.live.size % ShiftMath.PALETTE.size]) }
    // The rate shows as money text only when above zero, otherwise the field starts empty.
    var rate by remember { mutableStateOf((long_(t?.get("pay_cents")) ?: 0L).takeIf { it > 0 }?.let { money(it) } ?: "") }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(onDismissRequest = close, modifier = Modifier.testTag("sh-typeform"),
        title = { Text(if (t == null) "New Shift Type" else "Edit Shift Type") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                PlainField(name, { name = it; error = null }, "Name", placeholder = "Day", tag = "sh-tname")
                // The code is upper-cased and cut to four characters as it is typed.
                PlainField(code, { code = it.uppercase().take(4) }, "Code", placeholder = "D", tag = "sh-tcode")
                Picks { Pick("Day Off", off, "sh-toff") { off = !off } }
                if (!off) {
                    PlainField(start, { start = it; error = null }, "Start", placeholder = "07:00", tag = "sh-tstart")
                    PlainField(end, { end = it; error = null }, "End", placeholder = "15:00", tag = "sh-tend")
                    PlainField(brk, { brk = it.filter(Char::isDigit) }, "Break (Minutes)", keyboard = KeyboardType.Number, tag = "sh-tbreak")
                    PlainField(rate, { rate = it }, "Pay per Hour", keyboard = KeyboardType.Decimal, tag = "sh-trate")
                }
                Picks {
                    // The swatches are the fixed palette, and the chosen one shows a check. A
                    // stored colour outside the palette stays selected but shows no check.
                    ShiftMath.PALETTE.forEach { h ->
                        Text(if (h == color) "✓" else " ", Modifier.border(2.dp, hex(h)).clickable { color = h }.testTag("sh-tcolor-$h").padding(10.dp, 4.dp),
                            color = hex(h), fontWeight = FontWeight.Bold)
                    }
                }
                FormError(error)
                // Delete Type runs at once, with no confirmation, and gets show so it can move the
                // dialog on.
                if (t != null) RowBtn("Delete Type", BtnKind.Danger, "sh-tdelete") { c.act { shTypeDelete(c, listId, t, show) } }
            }
        },
        confirmButton = {
            DlgBtn({
                // The name is checked before the times, and only the first failing rule shows.
                error = when {
                    name.isBlank() -> "Name the shift type"
                    !off && (!ShiftMath.isTime(start) || !ShiftMath.isTime(end)) -> "Times are like 07:00 or 15:30"
                    else -> null
                }
                if (error != null) return@DlgBtn
                // The rate accepts a comma or a dot and is scaled to cents and rounded, e.g.
                // "12,5" gives 1250; text that doesn't parse gives 0.
                val body = J.obj("name" to name.trim(), "code" to code.trim().ifEmpty { null }, "off" to off,
                    "start" to if (off) null else start, "end" to if (off) null else end, "break_min" to if (off) 0L else (brk.toLongOrNull() ?: 0L),
                    "color" to color, "pay_cents" to Math.round((rate.replace(',', '.').toDoubleOrNull() ?: 0.0) * 100))
                // Save returns to the Types list before the save runs, as Cancel does.
                show(ShiftDlg.Types)
                c.act { shTypeSave(t, c, listId, body) }
            }, Modifier.testTag("sh-tsave")) { Text("Save") }
        },
        dismissButton = { DlgBtn({ show(ShiftDlg.Types) }, primary = false) { Text("Cancel") } })
}

/** Adds a rotation (r null) for a person or edits one from a day on: name, pattern (a preset or
 *  codes), start and end. */
@Composable
private fun RotSheet(c: Ctx, listId: Long, b: ShiftBoard, r: Map<String, Any?>?, close: () -> Unit) {
    // The person is the rotation's, else me, else 0, which means no one and is refused on save.
    val who = remember { mutableStateOf(long_(r?.get("user_id")) ?: b.me ?: 0L) }
    var name by remember { mutableStateOf(s(r?.get("name")) ?: "") }
    var pattern by remember { mutableStateOf(r?.let { ShiftMath.patternText(ids(it["pattern"]), b.types) } ?: "") }
    // A new rotation starts today; end stays null for no end.
    var start by remember { mutableStateOf(s(r?.get("start_date")) ?: b.today) }
    var end by remember { mutableStateOf(s(r?.get("end_date"))) }
    // The day an edit takes effect starts at today or the rotation's start, whichever is later,
    // compared as ISO strings.
    val fromD = remember { mutableStateOf(maxOf(b.today, start)) }
    var error by remember { mutableStateOf<String?>(null) }
    // Parsed on every recomposition: first holds the type ids, second the codes that matched no
    // type. The preview and Save both use it.
    val parsed = ShiftMath.parsePattern(pattern, b.types)
    AlertDialog(onDismissRequest = close, modifier = Modifier.testTag("sh-rotform"),
        title = { Text(if (r == null) "New Rotation" else "Edit Rotation") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The person can be chosen only for a new rotation.
                if (r == null) Picks { b.people.forEach { u -> Pick(ShiftNameRef11(u), who.value == long_(u["id"]), "sh-rotwho-${u["id"]}") { who.value = long_(u["id"]) ?: 0L } } }
                PlainField(name, { name = it }, "Name", placeholder = "4 On 4 Off", tag = "sh-rotname")
                Picks {
                    ShiftMath.PRESETS.forEach { pr ->
                        Pick(pr.name, false, "sh-preset-${pr.key}") {
                            // A preset replaces the pattern text and fills the name only when it
                            // is blank.
                            pattern = ShiftMath.patternText(ShiftMath.presetPattern(pr.key, b.types), b.types)
                            if (name.isBlank()) name = pr.name
                            error = null
                        }
                    }
                }
                PlainField(pattern, { pattern = it; error = null }, "Pattern (Codes, - for None)", placeholder = "D D N N - - - -", tag = "sh-pattern")
                // Two weeks from the start, as the rotation lays them.
                Text(ShiftMath.previewWeeks(parsed.first, start, end, 2).joinToString(" ") { (_, id) ->
                    b.types.firstOrNull { long_(it["id"]) == id && id != 0L }?.let { s(it["code"]) ?: s(it["name"])?.take(1) } ?: "·"
                }, color = LocalPalette.current.muted, fontSize = 13.sp, modifier = Modifier.testTag("sh-rotpreview"))
                BtnRow {
                    // DatePick.pick passes the chosen ISO date to the callback.
                    RowBtn("Starts ${ShiftMath.dayYear(start)}", tag = "sh-rotstart") { DatePick.pick("Starts", start) { start = it } }
                    // Without an end date the picker opens at the start date.
                    RowBtn(end?.let { "Ends ${ShiftMath.dayYear(it)}" } ?: "No End", tag = "sh-rotend") { DatePick.pick("Ends", end ?: start) { end = it } }
                    if (end != null) RowBtn("Clear", BtnKind.TextMuted) { end = null }
                }
                // Only an edit can choose the day its changes apply from.
                if (r != null) RowBtn("Change From ${ShiftMath.dayYear(fromD.value)}", tag = "sh-rotfrom") { DatePick.pick("Change From", fromD.value) { fromD.value = it } }
                FormError(error)
            }
        },
        confirmButton = {
            DlgBtn({
                val (pat, bad) = parsed
                error = when {
                    // Unknown codes are reported first, then the length (1 to MAX_PATTERN days),
                    // then a missing person.
                    bad.isNotEmpty() -> "Unknown codes: ${bad.joinToString(" ")}"
                    pat.isEmpty() || pat.size > ShiftMath.MAX_PATTERN -> "A pattern has 1 to ${ShiftMath.MAX_PATTERN} days"
                    who.value == 0L -> "Pick whose rotation it is"
                    else -> null
                }
                if (error != null) return@DlgBtn
                // The pattern goes as a mutable list of type ids, a blank name as null, and
                // end_date as null when there is no end.
                val body = J.obj("name" to name.trim().ifEmpty { null }, "pattern" to pat.toMutableList<Any?>(), "start_date" to start, "end_date" to end)
                close()
                // The person and the effective day go over as states, so their values are read
                // when the save runs.
                c.act { shRotSave(r, c, listId, body, who, fromD) }
            }, Modifier.testTag("sh-rotsave")) { Text("Save") }
        },
        dismissButton = { DlgBtn(close, primary = false) { Text("Cancel") } })
}

/** Hours and pay for the month, per person, with their rate and regular hours a week. */
@Composable
private fun PaySheet(c: Ctx, listId: Long, b: ShiftBoard, forId: Long?, month: String, close: () -> Unit) {
    val first = "$month-01"
    // Adding a month and taking a day gives the month's last day, including a leap February.
    val last = LocalDate.parse(first).plusMonths(1).minusDays(1).toString()
    // Types by id, with a missing id filed under 0, for payTotals to look up each shift's type.
    val types = b.types.associateBy { long_(it["id"]) ?: 0L }
    AlertDialog(onDismissRequest = close, modifier = Modifier.testTag("sh-paysheet"),
        title = { Text("Hours and Pay · ${ShiftMath.monthLabel(first)}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // forId limits the sheet to one person's row; null shows every row.
                b.pay.filter { forId == null || long_(it["user_id"]) == forId }.forEach { row ->
                    val uid = long_(row["user_id"])
                    // Keyed on the row, so a reloaded row resets the field. A zero rate shows as
                    // an empty field.
                    val rate = remember(row) { mutableStateOf((long_(row["rate_cents"]) ?: 0L).takeIf { it > 0 }?.let { money(it) } ?: "") }
                    // Regular minutes show as whole hours, e.g. 2400 shows "40"; any minutes past
                    // a full hour are dropped.
                    val reg = remember(row) { mutableStateOf(((long_(row["regular_min"]) ?: 0L) / 60).takeIf { it > 0 }?.toString() ?: "") }
                    // The overtime factor is in hundredths, taken from the row or
                    // ShiftMath.OT_DEFAULT, and is saved back unchanged.
                    val ot = long_(row["ot_x100"]) ?: ShiftMath.OT_DEFAULT.toLong()
                    // Totals use only this person's shifts in the loaded board, between the
                    // month's first and last day.
                    val t = ShiftMath.payTotals(b.shifts.filter { long_(it["user_id"]) == uid }, types, first, last,
                        long_(row["regular_min"]) ?: 0L, ot, long_(row["rate_cents"]))
                    AtCard(Modifier.testTag("sh-payrow-$uid")) {
                        Text(b.who(uid), color = LocalPalette.current.text, fontWeight = FontWeight.Bold)
                        // "shift" is singular only for exactly one working shift; overtime appears
                        // only when above zero.
                        Text("${t.work} ${if (t.work == 1) "shift" else "shifts"} · ${ShiftMath.hm(t.minutes)}" +
                            (if (t.otMinutes > 0) " · ${ShiftMath.hm(t.otMinutes)} overtime (${ShiftMath.xText(ot)})" else "") + " · ${money(t.payCents)}",
                            color = LocalPalette.current.text, fontSize = 13.sp, modifier = Modifier.testTag("sh-paytotal-$uid"))
                        // Warns about hours that have no pay rate.
                        if (t.unpaidMinutes > 0) Text("${ShiftMath.hm(t.unpaidMinutes)} without a rate", color = LocalPalette.current.warn, fontSize = 13.sp)
                        // Only managers or the person themselves can edit the rate and hours.
                        if (b.manage || uid == b.me) {
                            PlainField(rate.value, { rate.value = it }, "Rate per Hour", keyboard = KeyboardType.Decimal, tag = "sh-rate-$uid")
                            PlainField(reg.value, { reg.value = it.filter(Char::isDigit) }, "Regular Hours a Week", keyboard = KeyboardType.Number, tag = "sh-reg-$uid")
                            RowBtn("Save", tag = "sh-paysave-$uid") {
                                c.act {
                                    // The rate is parsed as in the type form, and the hours are
                                    // turned back into minutes.
                                    savePayForUser(c, listId, row, J.obj("rate_cents" to Math.round((rate.value.replace(',', '.').toDoubleOrNull() ?: 0.0) * 100),
                                        "regular_min" to (reg.value.toLongOrNull() ?: 0L) * 60, "ot_x100" to ot))
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { DlgBtn(close, primary = false, modifier = Modifier.testTag("sh-payclose")) { Text("Close") } })
}

/** The Export composer: each shift in view, titled as the list's Calendar Titles say, opens its Google Calendar
 *  event; for Apple Calendar, my calendar link to the list is made, shown to copy, and deleted. The list's name
 *  stands for the workplace, which the board holds nowhere else. */
@Composable
private fun ExportSheet(c: Ctx, listId: Long, b: ShiftBoard, workplace: String, close: () -> Unit) {
    val clip = LocalClipboardManager.current
    // The same path serves both making and deleting the calendar link.
    val path = "/api/lists/$listId/shifts/export"
    AlertDialog(onDismissRequest = close, modifier = Modifier.testTag("sh-exportsheet"),
        title = { Text("Export") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Google Calendar", color = LocalPalette.current.muted, fontWeight = FontWeight.Bold)
                // Only shifts dated inside the window are listed, compared as ISO strings.
                b.shifts.filter { it["date"].toString() in b.from..b.to }.forEach { sh ->
                    val title = ShiftMath.eventTitle(s(b.settings["title_mode"]), b.who(sh["user_id"]), s(sh["name"]) ?: "Shift",
                        s(sh["code"]) ?: "", truthy(sh["off"]), workplace)
                    // A card opens its event link only when both start and end are present, so
                    // shifts without times can't be tapped.
                    val start = s(sh["start"]); val end = s(sh["end"])
                    AtCard(Modifier.testTag("sh-export-${sh["id"]}"), color = colorOf(sh),
                        onClick = if (start != null && end != null) ({ c.web(ShiftMath.googleLink(title, sh["date"].toString(), start, end, null)) }) else null) {
                        Text(title, color = LocalPalette.current.text, fontWeight = FontWeight.Bold)
                        Text("${ShiftMath.dayLong(sh["date"].toString())} · ${ShiftMath.range(sh)}", color = LocalPalette.current.muted, fontSize = 13.sp)
                    }
                }
                Text("Apple Calendar", color = LocalPalette.current.muted, fontWeight = FontWeight.Bold)
                // The link text shows only once a link exists.
                b.export?.let { Text(it, Modifier.testTag("sh-exporturl"), color = LocalPalette.current.text, fontSize = 13.sp) }
                BtnRow {
                    // The button reads New Link when a link exists and Make Link otherwise.
                    RowBtn(if (b.export == null) "Make Link" else "New Link", tag = "sh-exportmake") { c.act { makeExportLink(c, path) } }
                    b.export?.let { url ->
                        RowBtn("Copy", tag = "sh-exportcopy") { clip.setText(AnnotatedString(url)); c.note("Copied") }
                        RowBtn("Delete Link", BtnKind.Danger, "sh-exportdel") { c.act { deleteExportLink(c, path) } }
                    }
                }
            }
        },
        confirmButton = { DlgBtn(close, primary = false, modifier = Modifier.testTag("sh-exportclose")) { Text("Done") } })
}

/** My reminders before my shifts and the evening preview; for the owner, the list's settings. */
@Composable
private fun RemindSheet(c: Ctx, listId: Long, b: ShiftBoard, close: () -> Unit) {
    // Minutes before a shift's start; 0 means at the start.
    val rm = remember { mutableStateOf((long_(b.prefs["remind_min"]) ?: 0L).toInt()) }
    // The preview counts as on when a time is stored, and 20:00 fills the field when none is.
    val pvOn = remember { mutableStateOf(s(b.prefs["preview_at"]) != null) }
    val pv = remember { mutableStateOf(s(b.prefs["preview_at"]) ?: "20:00") }
    val self = remember { mutableStateOf(truthy(b.settings["self_edit"])) }
    val kids = remember { mutableStateOf(truthy(b.settings["kids_hours"])) }
    // The stored title mode, "person" when none is set; Save compares against it so the mode is
    // sent only when it changed.
    val titleWas = s(b.settings["title_mode"]) ?: "person"
    val mode = remember { mutableStateOf(titleWas) }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(onDismissRequest = close, modifier = Modifier.testTag("sh-remindsheet"),
        title = { Text("Reminders") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Before my shifts", color = LocalPalette.current.muted, fontWeight = FontWeight.Bold)
                // Each REMIND value becomes one pick, and 0 reads "At the Start".
                Picks { ShiftMath.REMIND.forEach { m -> Pick(if (m == 0) "At the Start" else "${ShiftMath.hm(m.toLong())} Before", rm.value == m, "sh-rm-$m") { rm.value = m } } }
                Picks { Pick("Evening Preview of Tomorrow", pvOn.value, "sh-pv") { pvOn.value = !pvOn.value } }
                if (pvOn.value) PlainField(pv.value, { pv.value = it; error = null }, "Preview At", placeholder = "20:00", tag = "sh-pvat")
                // The list-wide settings are shown only to managers.
                if (b.manage) {
                    Text("For everyone on the list", color = LocalPalette.current.muted, fontWeight = FontWeight.Bold)
                    Picks {
                        Pick("People Edit Their Own Shifts", self.value, "sh-selfedit") { self.value = !self.value }
                        Pick("Kids Track Hours", kids.value, "sh-kidshours") { kids.value = !kids.value }
                    }
                    // How a shift's calendar event is titled (ShiftMath.eventTitle).
                    Text("Calendar Titles", color = LocalPalette.current.muted, fontWeight = FontWeight.Bold)
                    Picks { ShiftMath.TITLE_MODES.forEach { m -> Pick(KindRules.title(m), mode.value == m, "sh-title-$m") { mode.value = m } } }
                }
                FormError(error)
            }
        },
        confirmButton = {
            DlgBtn({
                // The preview time is checked only when the preview is on.
                if (pvOn.value && !ShiftMath.isTime(pv.value)) { error = "Times are like 20:00"; return@DlgBtn }
                close()
                c.act {
                    // The reminders save first and the title mode second, inside the same act, and
                    // the mode only for managers.
                    shRemindSave(c, listId, b.manage, b.settings, rm, pvOn, pv, self, kids)
                    if (b.manage && mode.value != titleWas) setTitleMode(c, "/api/lists/$listId/shift-settings", mode.value)
                }
            }, Modifier.testTag("sh-remindsave")) { Text("Save") }
        },
        dismissButton = { DlgBtn(close, primary = false) { Text("Cancel") } })
}
