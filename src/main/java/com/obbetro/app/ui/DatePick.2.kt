package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

/**
 * All state lives in the single [req] slot, so only one sheet can be open. Opening again replaces
 * the pending request, and the replaced request's callbacks are never called.
 */
object DatePick {
    /** One open request. [onPick] / [onRange] get ISO "yyyy-MM-dd" dates; [range] selects the
     *  range flow ([DatePickRules]). [lo]/[hi] bound the selectable days. */
    data class Req(
        val start: LocalDate,
        val end: LocalDate? = null,
        val endActive: Boolean = false,
        val lo: LocalDate,
        val hi: LocalDate,
        val range: Boolean = false,
        val onPick: (String) -> Unit,
        val onRange: ((String, String) -> Unit)? = null,
    )

    val req = mutableStateOf<Req?>(null)
    /**
     * The default window runs from BACKFILL_DAYS - 1 days back to FUTURE_DAYS ahead, so
     * BACKFILL_DAYS counts today. A value of 7 would allow today and the six days before it.
     */
    fun pick(start: LocalDate, end: LocalDate? = null, endActive: Boolean = false,
             lo: LocalDate = today().minusDays((Design.BACKFILL_DAYS - 1).toLong()),
             hi: LocalDate = today().plusDays(Design.FUTURE_DAYS.toLong()),
             onPick: (String) -> Unit) {
        this.req.value = Req(start, end, endActive, lo, hi, range = false, onPick = onPick)
    }
    fun range(start: LocalDate, end: LocalDate? = null, endActive: Boolean = false,
              lo: LocalDate = today().minusDays((Design.BACKFILL_DAYS - 1).toLong()),
              hi: LocalDate = today().plusDays(Design.FUTURE_DAYS.toLong()),
              onRange: (String, String) -> Unit) {
        // Req needs a non-null onPick, so the range flow wraps onRange as a one-day range that
        // passes the same date twice. done() in range mode calls onRange itself.
        this.req.value = Req(start, end, endActive, lo, hi, range = true, onPick = { onRange(it, it) }, onRange = onRange)
    }
    /**
     * This is read on every call in the device's zone, so the defaults and the sheet use the date
     * at the moment they run.
     */
    fun today(): LocalDate = LocalDate.now(ZoneId.systemDefault())
}

/** Grid cell: the [date] it's for, its [day] number ("" for padding) and whether it's pickable. */
private data class Cell(val date: LocalDate?, val day: String, val active: Boolean)

/** The app-wide date picker sheet. Mount once and open anywhere via [DatePick.pick] / [DatePick.range]. */
@Composable
fun DatePickHost() {
    // Keyed by the request object so a fresh open rebuilds sheet state cleanly.
    DatePick.req.value?.let { req -> key(req) { DatePickSheet(req) { DatePick.req.value = null } } }
}

@Composable
private fun DatePickSheet(req: DatePick.Req, close: () -> Unit) {
    val p = LocalPalette.current
    val loop = Design.loop.value
    val today = DatePick.today()
    // Seeded once per request, because remember has no keys and the host keys on req. Edits stay
    // local and never write back into req.
    val s = remember { mutableStateOf(req.start) }
    val e = remember { mutableStateOf(req.end) }
    val endActive = remember { mutableStateOf(req.endActive) }
    /** Earliest selectable: end's floor from the start while END active, [DatePick.Req.lo] otherwise. */
    val floor = if (req.range && endActive.value) DatePickRules.endMin(req.lo, s.value) else req.lo
    // This block runs only on first composition. Later START/END switches reseed the month through
    // switchTo.
    val st = remember {
        // Open the viewed month on whatever is being edited (a missing end falls back to the start).
        val show: LocalDate =
            if (!req.range || !endActive.value) s.value else (e.value ?: s.value)
        mutableStateOf(DatePickRules.init(show))
    }
    val wrong = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    // The date the sheet title shows: end while editing end, start otherwise.
    val picked = if (req.range && endActive.value) e.value else s.value

    // Commit a new picker state into the active edit; its day is clamped between today and
    // [DatePick.Req.hi]. Where the new start lands after the end, the end is reset so the user
    // picks it again.
    fun write(n: DatePickRules.St) {
        st.value = n
        val clamped = DatePickRules.clamp(n.value, today, req.hi)
        if (req.range && endActive.value) e.value = clamped
        else {
            s.value = clamped
            // An end equal to the new start is kept, so a one-day range survives.
            if (req.range && e.value != null && e.value!! < clamped) e.value = null
        }
    }
    // Switch START ↔ END edit, clear the error and reseed the viewed month from the field being
    // edited. Never wipes the other field.
    fun switchTo(end: Boolean) {
        endActive.value = end; wrong.value = false; err.value = null
        // A missing end defaults to the start.
        st.value = DatePickRules.init(if (!end) s.value else (e.value ?: s.value))
    }
    // Confirm. Range: a missing end bounces to "Pick an end date"; otherwise both days are handed
    // to the callback.
    fun done() {
        if (req.range) {
            val end = e.value
            if (end == null) { err.value = "Pick an end date"; switchTo(end = true); return }
            req.onRange?.invoke(s.value.toString(), end.toString())
        } else req.onPick(s.value.toString())
        // The callback runs before close(). close() clears DatePick.req, which removes the sheet
        // from composition.
        close()
    }

    val sheetShape = if (loop) LoopShapes.sheet else RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp)
    val segShape = if (loop) RoundedCornerShape(14.dp) else Chamfer6
    val pillBg = if (p.dark) Color.White.copy(alpha = 0.07f) else Color.Black.copy(alpha = 0.05f)
    // Outside taps are ignored. Back press still reaches onDismissRequest and closes without
    // calling any callback. Turning off the platform width lets the sheet span the screen.
    Dialog(onDismissRequest = close, properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        Column(Modifier.fillMaxWidth().clip(sheetShape).background(p.bgSolid)) {
            // on switches to START editing and off switches to END editing.
            if (req.range) RangeTabs(start = s.value, end = e.value, endActive = endActive.value, wrong = wrong.value, shape = segShape, on = { switchTo(end = false) }, off = { switchTo(end = true) })
            Row(Modifier.fillMaxWidth().padding(start = Design.PADDING.dp, top = Design.GAP.dp, bottom = wS(4).dp), verticalAlignment = Alignment.CenterVertically) {
                Text(DatePickRules.pretty(picked), color = if (wrong.value) p.error else p.textPrimary, fontWeight = FontWeight.ExtraBold, fontSize = Design.FontSize.LG.sp, modifier = Modifier.weight(1f))
                Text("Cancel", color = p.textSecondary, fontWeight = FontWeight.Bold, fontSize = Design.FontSize.SM.sp, modifier = Modifier.clip(segShape).background(pillBg).clickable { close() }.padding(horizontal = 12.dp, vertical = 7.dp))
                Spacer(Modifier.width(8.dp))
                Text("Done", color = p.bgSolid, fontWeight = FontWeight.ExtraBold, fontSize = Design.FontSize.SM.sp, modifier = Modifier.clip(segShape).background(p.accent).clickable { done() }.padding(horizontal = 12.dp, vertical = 7.dp))
            }
            err.value?.let { Text(it, color = p.error, fontSize = Design.FontSize.SM.sp, modifier = Modifier.padding(start = Design.PADDING.dp, bottom = 6.dp)) }
            // The arrows only move the viewed month. The selection changes only through a day tap.
            Calendar(st.value.month, st.value.value, today, floor, req.hi, pillBg, segShape, onPrev = { st.value = st.value.prev() }, onNext = { st.value = st.value.next() }, onPick = { write(st.value.select(it)) })
        }
    }
}

@Composable
private fun RangeTabs(start: LocalDate, end: LocalDate?, endActive: Boolean, wrong: Boolean, shape: Shape, on: () -> Unit, off: () -> Unit) {
    val p = LocalPalette.current
    // Segmented START | END tabs: filled = active (END turns error-coloured while [wrong]).
    // Dates read only in the subtitle below.
    val track = RoundedCornerShape(Design.GAP.dp)
    val trackInner = RoundedCornerShape(Design.PADDING.dp)
    val sep = RoundedCornerShape(2.dp)
    Row(Modifier.fillMaxWidth().padding(horizontal = Design.PADDING.dp).background(p.chipOff, track).padding(Design.PADDING.dp), verticalAlignment = Alignment.CenterVertically) {
        Tab("START", !endActive, p.accent, p.bgSolid, shape = trackInner, modifier = Modifier.weight(1f).clickable(onClick = on))
        Box(Modifier.padding(8.dp).width(2.dp).height(32.dp).background(p.textMuted.copy(alpha = 0.32f), sep))
        Tab("END", endActive, if (wrong) p.error else p.accent, p.bgSolid, shape = trackInner, modifier = Modifier.weight(1f).clickable(onClick = off))
    }
}

@Composable
private fun Tab(label: String, active: Boolean, activeBg: Color, activeFg: Color, shape: Shape, modifier: Modifier) {
    val p = LocalPalette.current
    Column(modifier.clip(shape).background(if (active) activeBg else Color.Transparent).padding(horizontal = 12.dp, vertical = 10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = if (active) activeFg else p.textMuted, fontWeight = FontWeight.ExtraBold, fontSize = Design.FontSize.SM.sp)
    }
}

@Composable
private fun ColumnScope.Calendar(month: YearMonth, selected: LocalDate, today: LocalDate,
                                 minDate: LocalDate, maxDate: LocalDate, pillBg: Color,
                                 shape: Shape, onPrev: () -> Unit, onNext: () -> Unit, onPick: (LocalDate) -> Unit) {
    val p = LocalPalette.current
    // The check compares whole months. Navigation stops on the month holding minDate or maxDate
    // even when those fall mid-month; for example, a minDate on the 15th still shows days 1 to 14,
    // disabled.
    val canPrev = month.atDay(1).isAfter(minDate.withDayOfMonth(1))
    val canNext = month.atDay(1).isBefore(maxDate.withDayOfMonth(1))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Disabled arrows stay clickable but do nothing. Only their colour shows the state.
        Text("‹", color = if (canPrev) p.textPrimary else p.textMuted, fontWeight = FontWeight.Bold, fontSize = Design.FontSize.LG.sp, modifier = Modifier.width(32.dp).height(30.dp).clip(shape).background(pillBg).clickable { if (canPrev) onPrev() },)
        Text("${month.month.name.lowercase().replaceFirstChar { it.uppercase() }} ${month.year}", color = p.textPrimary, fontWeight = FontWeight.ExtraBold, fontSize = Design.FontSize.SM.sp, modifier = Modifier.weight(1f).padding(horizontal = 10.dp), textAlign = TextAlign.Center)
        Text("›", color = if (canNext) p.textPrimary else p.textMuted, fontWeight = FontWeight.Bold, fontSize = Design.FontSize.LG.sp, modifier = Modifier.width(32.dp).height(30.dp).clip(shape).background(pillBg).clickable { if (canNext) onNext() },)
    }
    Row(Modifier.fillMaxWidth().padding(top = Design.GAP.dp)) {
        for (h in listOf("M", "T", "W", "T", "F", "S", "S"))
            Text(h, Modifier.weight(1f), color = p.textMuted, fontWeight = FontWeight.Bold, fontSize = 10.sp, textAlign = TextAlign.Center)
    }
    // Blanks for a Monday-first week: dayOfWeek runs from 1 (Monday) to 7 (Sunday), so a month
    // starting on Sunday gets 6 blank cells, matching the header.
    val first = month.atDay(1).dayOfWeek.value - 1
    val days = month.lengthOfMonth()
    val cells = buildList {
        repeat(first) { add(Cell(null, "", false)) }
        for (d in 1..days) {
            val date = month.atDay(d)
            // Pickable when inside [minDate, maxDate].
            add(Cell(date, "$d", !date.isBefore(minDate) && !date.isAfter(maxDate)))
        }
    }
    // Rows hold seven cells each. The last row holds only the days left, with no trailing blanks.
    cells.chunked(7).forEach { wk ->
        Row(Modifier.fillMaxWidth().padding(top = 3.dp)) {
            for (cell in wk)
                // Blank cells are never active, so onPick only receives real dates.
                Text(cell.day, Modifier.weight(1f).height(34.dp).padding(horizontal = 2.dp).clip(shape)
                         .background(if (cell.date == selected) p.accent else Color.Transparent)
                         .clickable(enabled = cell.active) { cell.date?.let(onPick) }
                         .padding(vertical = 8.dp), color = when {
                             // Order matters here: selected wins over today, since accent text on
                             // the accent fill would not show. Today comes next, then out-of-range
                             // days.
                             cell.date == selected -> p.bgSolid
                             cell.date == today -> p.accent
                             !cell.active -> p.textMuted.copy(alpha = 0.4f)
                             else -> p.textPrimary
                         }, fontWeight = FontWeight.SemiBold, fontSize = Design.FontSize.SM.sp, textAlign = TextAlign.Center)
        }
    }
}
