/*
 * Runs one app-wide date and month picker from a single observable request slot. Callers go
 * through DatePick.pick or DatePick.pickRange, which work out bounds and a start day with
 * DatePickRules and store a Req; DatePickHost watches that slot and shows DatePickSheet for as
 * long as it is non-null. The sheet keeps the start, the end and the viewed month in remembered
 * state, lets Calendar turn taps into writes, and on Done passes ISO strings to the request's
 * callback before clearing the slot. The rest of the file builds tile, week and year grids and a
 * year search view, which share plain MutableState holders through small read and set helpers.
 */
package com.obbetro.app.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.obbetro.app.Sfx
import java.time.LocalDate
import java.time.YearMonth
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * One shared date/month picker for every date surface. Thin opener only: each
 * call site passes its raw value, its category-aware [DatePickRules.Kind], and a
 * callback. The engine holds requests in a module-scoped [req] that a root-level
 * host collects and renders over whatever screen raised it.
 */
object DatePick {

    /** One picker request. */
    class Req(
        val label: String,
        val kind: DatePickRules.Kind,
        val lo: LocalDate,
        val hi: LocalDate,
        val start: LocalDate,
        val end: LocalDate?,
        val range: Boolean,
        val endActive: Boolean,
        val monthOnly: Boolean,
        val onPick: (String) -> Unit,
        val onRange: ((String, String) -> Unit)?,
        val sLab: String = "Start",
        val eLab: String = "End"
    )

    /**
     * Holds the one open request, or null when no sheet is shown. Because it is Compose state, the
     * host recomposes whenever it changes. A second call to pick or pickRange before the sheet
     * closes replaces the first request and its callbacks, and closing the sheet sets the slot
     * back to null.
     */
    val req: MutableState<Req?> = mutableStateOf(null)

    // Test seam: when set, overrides the system clock's current date.
    @Volatile
    var todayStub: LocalDate? = null
    /**
     * Both the openers and the sheet read the date here, so setting todayStub moves the default
     * bounds, the start cursor and the today highlight together. Without a stub it is
     * LocalDate.now() in the system default zone.
     */
    fun today(): LocalDate = todayStub ?: LocalDate.now()

    /** Open the single-date picker. [onPick] receives the chosen ISO string —
     *  already narrowed to a canonical month ("YYYY-MM") when [monthOnly]. */
    fun pick(
        label: String,
        cur: String?,
        kind: DatePickRules.Kind = DatePickRules.Kind.DUE,
        min: LocalDate? = null,
        max: LocalDate? = null,
        openOn: String? = null,
        monthOnly: Boolean = false,
        onPick: (String) -> Unit
    ) {
        // The date is read once so that the default bounds and the start day all use the same
        // today.
        val t = today()
        // Explicit bounds are authoritative; otherwise the category-wide
        // defaults ([DatePickRules.defaultMin]/[DatePickRules.defaultMax]).
        val rawLo = min ?: DatePickRules.defaultMin(kind, t)
        // Each bound falls back on its own, so a caller that passes only min still gets the
        // category's default max.
        val rawHi = max ?: DatePickRules.defaultMax(kind, t)
        // `openOn` retargets this open's start cursor; the seed `cur`
        // still anchors widening when no explicit bounds are given.
        val (lo, hi) = DatePickRules.widen(
            rawLo, rawHi,
            *(if (min == null && max == null) arrayOf(cur) else emptyArray())
        )
        // In month mode the seed goes through parseMonth and back to a string. If it cannot be
        // parsed the seed becomes null, and DatePickRules.start then picks the cursor without it.
        val seedMonth = if (monthOnly) DatePickRules.parseMonth(cur)?.toString() else cur
        // The start is worked out from the seed, the category, today and the widened bounds, and
        // openOn can move it. How these rank is left to DatePickRules.start.
        val start = DatePickRules.start(seedMonth, kind, t, lo, hi, openOn)
        // The sheet always calls onPick with a full LocalDate string, so the wrapper is what
        // narrows it for month mode: "2024-03-15".take(7) gives "2024-03". Single picks never
        // carry an end or a range callback.
        req.value = Req(
            label = label, kind = kind, lo = lo, hi = hi, start = start,
            end = null, range = false, endActive = false, monthOnly = monthOnly,
            onPick = { onPick(if (monthOnly) it.take(7) else it) }, onRange = null
        )
    }

    /** Open the Start→End range picker. [onRange] receives the two
     *  ordered ISO dates once both have been chosen. */
    fun pickRange(
        label: String,
        start: String?,
        end: String?,
        endFirst: Boolean = false,
        kind: DatePickRules.Kind = DatePickRules.Kind.ANY,
        min: LocalDate? = null,
        max: LocalDate? = null,
        sLab: String = "Start",
        eLab: String = "End",
        onRange: (String, String) -> Unit
    ) {
        // One reading of today feeds both default bounds and the start cursor.
        val t = today()
        // Honour explicit bounds or the category defaults.
        val rawLo = min ?: DatePickRules.defaultMin(kind, t)
        // As in pick, a missing min or max falls back to its own category default.
        val rawHi = max ?: DatePickRules.defaultMax(kind, t)
        // Unlike pick, both seeds always take part in widening, even when explicit bounds are
        // passed.
        val (lo, hi) = DatePickRules.widen(rawLo, rawHi, start, end)
        // No openOn here, so the start cursor comes only from the start seed, the category and the
        // bounds.
        val s = DatePickRules.start(start, kind, t, lo, hi)
        // Only an end that follows the start resumes a completed range; a
        // stale/inverted end is dropped so the host re-enters start-mode
        // cleanly.
        val e = DatePickRules.parse(end)?.takeIf { !it.isBefore(s) }
        // End-date-first sessions open at the end selection when a start exists.
        val endFirstStart = endFirst && DatePickRules.parse(start) != null
        // onPick is a no-op because range sheets confirm through onRange alone. endActive is true
        // only when endFirst is set and the start seed parses; otherwise the sheet opens on START.
        req.value = Req(
            label = label, kind = kind, lo = lo, hi = hi, start = s, end = e,
            range = true, endActive = endFirstStart, monthOnly = false,
            onPick = {}, onRange = onRange, sLab = sLab, eLab = eLab
        )
    }
}

// The calendar sheet's spacing (dp) and type sizes (sp).
private val Design.PADDING get() = 16
/**
 * Used as the header row's top padding and as the corner radius of the range-tab track.
 */
private val Design.GAP get() = 12
/**
 * Returns the DateSheetType object itself, so Design.FontSize.LG reads as 18 and
 * Design.FontSize.SM as 14.
 */
private val Design.FontSize get() = DateSheetType
/**
 * The two type sizes used on the calendar sheet, in sp.
 */
private object DateSheetType { const val LG = 18; const val SM = 14 }
/** A spacing step of [n] dp. */
private fun wS(n: Int) = n

/** Grid cell: the [date] it's for, its [day] number ("" for padding) and whether it's pickable. */
private data class Cell(val date: LocalDate?, val day: String, val active: Boolean)

/** The app-wide date picker sheet. Mount once and open anywhere via [DatePick.pick] / [DatePick.pickRange]. */
@Composable
fun DatePickHost() {
    // Keyed by the request object so a fresh open rebuilds sheet state cleanly.
    DatePick.req.value?.let { req -> key(req) { DatePickSheet(req) { DatePick.req.value = null } } }
}

/**
 * Every remember below runs once per request, because the host wraps this call in key(req); a new
 * Req throws away the old start, end and view.
 */
@Composable
private fun DatePickSheet(req: DatePick.Req, close: () -> Unit) {
    val p = LocalPalette.current
    // When loop is on, the sheet and the segments use LoopShapes; otherwise they use rounded top
    // corners and Chamfer6.
    val loop = Design.loop.value
    // Read again on each recomposition, so the today highlight follows a change to todayStub.
    val today = DatePick.today()
    // The start being edited, seeded from the request. It is never null, unlike the end.
    val s = remember { mutableStateOf(req.start) }
    val e = remember { mutableStateOf(req.end) }
    // True while the END field is being edited. It starts from the request so that end-first
    // sessions open on END.
    val endActive = remember { mutableStateOf(req.endActive) }
    /** Earliest selectable: end's floor from the start while END active, [DatePick.Req.lo] otherwise. */
    val floor = if (req.range && endActive.value) DatePickRules.endMin(req.lo, s.value) else req.lo
    // The viewed picker state. Its month follows the edited field only when first seeded and in
    // switchTo; after that, prev and next move it without touching the selection.
    val st = remember {
        // Open the viewed month on whatever is being edited (a missing end falls back to the start).
        val show: LocalDate =
            if (!req.range || !endActive.value) s.value else (e.value ?: s.value)
        mutableStateOf(DatePickRules.init(show))
    }
    // Colours the title and the END tab with the error colour while true; switchTo resets it to
    // false.
    val wrong = remember { mutableStateOf(false) }
    // Shown as a line under the header while it is non-null; switchTo sets it back to null.
    val err = remember { mutableStateOf<String?>(null) }
    // The date the sheet title shows: end while editing end, start otherwise.
    val picked = if (req.range && endActive.value) e.value else s.value

    // Commit a new picker state into the active edit; its day is clamped between the floor and
    // [DatePick.Req.hi]. Where the new start lands after the end, the end is reset so the user
    // picks it again.
    fun write(n: DatePickRules.St) {
        // The whole new state is kept, so the viewed month follows the tap even where the stored
        // day is then clamped.
        st.value = n
        // The floor depends on the mode. While END is active it comes from endMin and the current
        // start, so an end tap earlier than that floor is stored as the floor day.
        val clamped = DatePickRules.clamp(n.value, floor, req.hi)
        if (req.range && endActive.value) e.value = clamped
        else {
            s.value = clamped
            // For example, with the end at 2024-04-20, moving the start to 2024-05-01 clears the
            // end, and done will then ask for it again. A start on or before the end leaves it as
            // it is.
            if (req.range && e.value != null && e.value!! < clamped) e.value = null
        }
    }
    // Switch START ↔ END edit, clear the error and reseed the viewed month from the field being
    // edited. Never wipes the other field.
    fun switchTo(end: Boolean) {
        // Flipping the mode first means the floor and the title's picked date read the new field
        // on the next recomposition.
        endActive.value = end; wrong.value = false; err.value = null
        // A missing end defaults to the start.
        st.value = DatePickRules.init(if (!end) s.value else (e.value ?: s.value))
    }
    // Confirm. Range: a missing end bounces to "Pick an end date"; otherwise both days are handed
    // to the callback.
    fun done() {
        // Only a range needs both fields; a single pick reads the start alone.
        if (req.range) {
            val end = e.value
            // With no end, it switches to END editing and returns before close, so the sheet stays
            // open.
            if (end == null) { err.value = "Pick an end date"; switchTo(end = true); return }
            // Both values are LocalDate ISO strings such as "2024-03-01". The end is at or after
            // the start, which write keeps true.
            req.onRange?.invoke(s.value.toString(), end.toString())
        } else req.onPick(s.value.toString())
        // Clearing the request unmounts the sheet through the host, so the callbacks run before
        // the sheet goes away.
        close()
    }

    val sheetShape = if (loop) LoopShapes.sheet else RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp)
    val segShape = if (loop) RoundedCornerShape(14.dp) else Chamfer6
    // A faint overlay, white on dark palettes and black on light ones, behind Cancel and the month
    // arrows.
    val pillBg = if (p.dark) Color.White.copy(alpha = 0.07f) else Color.Black.copy(alpha = 0.05f)
    // Tapping outside does nothing, so the sheet closes through Cancel, Done or onDismissRequest.
    // usePlatformDefaultWidth = false lets fillMaxWidth span the window.
    Dialog(onDismissRequest = close, properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        Column(Modifier.fillMaxWidth().clip(sheetShape).background(p.bgSolid)) {
            // The tabs appear only for ranges. on returns to START editing and off moves to END;
            // neither clears a date.
            if (req.range) RangeTabs(start = s.value, end = e.value, endActive = endActive.value, wrong = wrong.value, shape = segShape, on = { switchTo(end = false) }, off = { switchTo(end = true) })
            Row(Modifier.fillMaxWidth().padding(start = Design.PADDING.dp, top = Design.GAP.dp, bottom = wS(4).dp), verticalAlignment = Alignment.CenterVertically) {
                // The title shows the field being edited. On END that can be a null end, which
                // pretty receives as it is.
                Text(DatePickRules.pretty(picked), color = if (wrong.value) p.error else p.textPrimary, fontWeight = FontWeight.ExtraBold, fontSize = Design.FontSize.LG.sp, modifier = Modifier.weight(1f))
                // Cancel closes without calling any callback.
                Text("Cancel", color = p.textSecondary, fontWeight = FontWeight.Bold, fontSize = Design.FontSize.SM.sp, modifier = Modifier.clip(segShape).background(pillBg).clickable { close() }.padding(horizontal = 12.dp, vertical = 7.dp))
                Spacer(Modifier.width(8.dp))
                Text("Done", color = p.bgSolid, fontWeight = FontWeight.ExtraBold, fontSize = Design.FontSize.SM.sp, modifier = Modifier.clip(segShape).background(p.accent).clickable { done() }.padding(horizontal = 12.dp, vertical = 7.dp))
            }
            err.value?.let { Text(it, color = p.error, fontSize = Design.FontSize.SM.sp, modifier = Modifier.padding(start = Design.PADDING.dp, bottom = 6.dp)) }
            // Prev and next only page st. A day tap runs select on the current state and passes
            // the result to write, so each tap commits at once. The floor is passed as minDate, so
            // while END is active, days before endMin are disabled.
            Calendar(st.value.month, st.value.value, today, floor, req.hi, pillBg, segShape, onPrev = { st.value = st.value.prev() }, onNext = { st.value = st.value.next() }, onPick = { write(st.value.select(it)) })
        }
    }
}

/**
 * Draws the START and END segments; the callers supply what each tap does.
 */
@Composable
private fun RangeTabs(start: LocalDate, end: LocalDate?, endActive: Boolean, wrong: Boolean, shape: Shape, on: () -> Unit, off: () -> Unit) {
    val p = LocalPalette.current
    // Segmented START | END tabs: filled = active (END turns error-coloured while [wrong]).
    // Dates read only in the subtitle below.
    val track = RoundedCornerShape(Design.GAP.dp)
    // The inner radius (16dp) is larger than the track's (12dp), so the filled segment reads as a
    // pill inside the track.
    val trackInner = RoundedCornerShape(Design.PADDING.dp)
    val sep = RoundedCornerShape(2.dp)
    // Padding is applied before and after the background, so the track is inset from the screen
    // edges and the tabs are inset inside it.
    Row(Modifier.fillMaxWidth().padding(horizontal = Design.PADDING.dp).background(p.chipOff, track).padding(Design.PADDING.dp), verticalAlignment = Alignment.CenterVertically) {
        Tab("START", !endActive, p.accent, p.bgSolid, shape = trackInner, modifier = Modifier.weight(1f).clickable(onClick = on))
        Box(Modifier.padding(8.dp).width(2.dp).height(32.dp).background(p.textMuted.copy(alpha = 0.32f), sep))
        // Only the END segment takes the error colour, and only while it is active, since an
        // inactive tab has a transparent fill.
        Tab("END", endActive, if (wrong) p.error else p.accent, p.bgSolid, shape = trackInner, modifier = Modifier.weight(1f).clickable(onClick = off))
    }
}

/**
 * An active tab fills with activeBg and draws its label in activeFg; an inactive one stays
 * transparent with muted text.
 */
@Composable
private fun Tab(label: String, active: Boolean, activeBg: Color, activeFg: Color, shape: Shape, modifier: Modifier) {
    val p = LocalPalette.current
    Column(modifier.clip(shape).background(if (active) activeBg else Color.Transparent).padding(horizontal = 12.dp, vertical = 10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = if (active) activeFg else p.textMuted, fontWeight = FontWeight.ExtraBold, fontSize = Design.FontSize.SM.sp)
    }
}

/**
 * Draws the month header, the weekday headings and the day cells for one month. Any day that falls
 * within [minDate, maxDate] can be tapped.
 */
@Composable
private fun ColumnScope.Calendar(month: YearMonth, selected: LocalDate, today: LocalDate,
                                 minDate: LocalDate, maxDate: LocalDate, pillBg: Color,
                                 shape: Shape, onPrev: () -> Unit, onNext: () -> Unit, onPick: (LocalDate) -> Unit) {
    val p = LocalPalette.current
    // Only the months are compared. With minDate 2024-03-15, viewing March gives March 1 vs March
    // 1, which is not after, so back is off; viewing April turns it on.
    val canPrev = month.atDay(1).isAfter(minDate.withDayOfMonth(1))
    // The same month-level check against maxDate, so the last month that holds an allowed day is
    // the last one reachable.
    val canNext = month.atDay(1).isBefore(maxDate.withDayOfMonth(1))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The arrow stays clickable but ignores taps while paging is blocked, and its colour goes
        // muted to show this.
        Text("‹", color = if (canPrev) p.textPrimary else p.textMuted, fontWeight = FontWeight.Bold, fontSize = Design.FontSize.LG.sp, modifier = Modifier.width(32.dp).height(30.dp).clip(shape).background(pillBg).clickable { if (canPrev) onPrev() },)
        // Turns the enum name "MARCH" into "March" and adds the year.
        Text("${month.month.name.lowercase().replaceFirstChar { it.uppercase() }} ${month.year}", color = p.textPrimary, fontWeight = FontWeight.ExtraBold, fontSize = Design.FontSize.SM.sp, modifier = Modifier.weight(1f).padding(horizontal = 10.dp), textAlign = TextAlign.Center)
        Text("›", color = if (canNext) p.textPrimary else p.textMuted, fontWeight = FontWeight.Bold, fontSize = Design.FontSize.LG.sp, modifier = Modifier.width(32.dp).height(30.dp).clip(shape).background(pillBg).clickable { if (canNext) onNext() },)
    }
    Row(Modifier.fillMaxWidth().padding(top = Design.GAP.dp)) {
        // The headings run Monday to Sunday, which matches the Monday-based offset worked out
        // below.
        for (h in listOf("M", "T", "W", "T", "F", "S", "S"))
            Text(h, Modifier.weight(1f), color = p.textMuted, fontWeight = FontWeight.Bold, fontSize = 10.sp, textAlign = TextAlign.Center)
    }
    // DayOfWeek.value runs from 1 for Monday to 7 for Sunday, so this counts the leading blanks. A
    // month that starts on Sunday gets 6.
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
    // Rows hold seven cells each. The last row holds the days left, padded with trailing blanks.
    cells.chunked(7).forEach { wk ->
        Row(Modifier.fillMaxWidth().padding(top = 3.dp)) {
            for (cell in wk)
                // Blank cells carry active = false, so they never take taps; the selected cell
                // gets the accent fill.
                Text(cell.day, Modifier.weight(1f).height(34.dp).padding(horizontal = 2.dp).clip(shape)
                         .background(if (cell.date == selected) p.accent else Color.Transparent)
                         .clickable(enabled = cell.active) { cell.date?.let(onPick) }
                         .padding(vertical = 8.dp), color = when {
                             // Selected wins over today, and today wins over disabled, so today
                             // keeps its accent even when it is out of range.
                             cell.date == selected -> p.bgSolid
                             cell.date == today -> p.accent
                             !cell.active -> p.textMuted.copy(alpha = 0.4f)
                             else -> p.textPrimary
                         }, fontWeight = FontWeight.SemiBold, fontSize = Design.FontSize.SM.sp, textAlign = TextAlign.Center)
            // For example, a 31-day month that starts on Monday gives chunks of 7, 7, 7, 7 and 3,
            // so the last row gets 4 spacers.
            repeat(7 - wk.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}

// Readers and writers for the tile sheet's state holders.
private fun readState(state: MutableState<DatePickRules.St>): DatePickRules.St = state.value
private fun readAwaitingEnd(state: MutableState<Boolean>): Boolean = state.value
private fun setAwaitingEnd(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readStartDate(state: MutableState<LocalDate?>): LocalDate? = state.value
private fun readDefaultDate(state: MutableState<LocalDate>): LocalDate = state.value
/**
 * Passing null hides the sheet's message; the tile handlers call this after every successful tap.
 */
private fun setMessage(state: MutableState<String?>, value: String?) { state.value = value }
private fun setClosed(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Commit a picked state. While a range's start is being picked, its day (kept between [lo] and
// [DatePick.Req.hi]) is also stored as the start.
private fun commitPick(
    lo: LocalDate,
    req: DatePick.Req,
    state: MutableState<DatePickRules.St>,
    awaitingEnd: MutableState<Boolean>,
    defaultDate: MutableState<LocalDate>,
    startDate: MutableState<LocalDate?>,
    st: DatePickRules.St,
) {
    // The picked state always replaces the current one, whichever side is being edited.
    setSheetRules(state, st)
    // The start is recorded only while a range is on its start side, kept within [lo, req.hi].
    // Callers pass the sheet's lower bound as lo.
    if (req.range && !readAwaitingEnd(awaitingEnd)) startDate.value = DatePickRules.clamp(st.value, lo, req.hi)
}

// Switch a range between its start and its end; the tiles reopen on the stored start (or the
// default day) and any message or closed state is cleared.
private fun switchTo(
    state: MutableState<DatePickRules.St>,
    awaitingEnd: MutableState<Boolean>,
    defaultDate: MutableState<LocalDate>,
    startDate: MutableState<LocalDate?>,
    message: MutableState<String?>,
    closed: MutableState<Boolean>,
    toEnd: Boolean,
) {
    // The side is flipped before the view is reseeded; the view reopens on the stored start even
    // when moving to the end side.
    setAwaitingEnd(awaitingEnd, toEnd)
    // With no stored start yet, the default date seeds the view.
    setSheetRules(state, DatePickRules.init(readStartDate(startDate) ?: readDefaultDate(defaultDate)))
    setMessage(message, null)
    setClosed(closed, false)
}

/**
 * Forwards to switchTo, moving toEnd to the end of the argument list.
 */
private fun switchSide(
    toEnd: Boolean,
    state: MutableState<DatePickRules.St>,
    awaitingEnd: MutableState<Boolean>,
    defaultDate: MutableState<LocalDate>,
    startDate: MutableState<LocalDate?>,
    message: MutableState<String?>,
    closed: MutableState<Boolean>
) {
    switchTo(state, awaitingEnd, defaultDate, startDate, message, closed, toEnd)
}

/**
 * Only the step changes; copy keeps the year, month and day. Any closed flag and message are also
 * cleared.
 */
private fun pickStep(
    step: DatePickRules.Step,
    state: MutableState<DatePickRules.St>,
    closed: MutableState<Boolean>,
    message: MutableState<String?>
) {
    setSheetRules(state, readState(state).copy(step = step))
    setClosed(closed, false)
    setMessage(message, null)
}

/**
 * i is the zero-based month index from the grid, so tiles 0 to 11 stand for months 1 to 12.
 */
@Composable
private fun RowScope.monthTile(
    i: Int,
    date: LocalDate,
    req: DatePick.Req,
    shape: Shape,
    color: Color,
    state: MutableState<DatePickRules.St>,
    awaitingEnd: MutableState<Boolean>,
    defaultDate: MutableState<LocalDate>,
    startDate: MutableState<LocalDate?>,
    message: MutableState<String?>
) {
    val m = i + 1
    // Both tables are indexed from 0; MS gives the tile label and MON the spoken name.
    val label = DatePickRules.MS[i]
    val sub = DatePickRules.MON[i]
    val selected = m == readState(state).m
    // Whether the month can be picked depends on date as the lower bound and on req.hi, as decided
    // by monthOk.
    val enabled = DatePickRules.monthOk(m, date, req.hi)
    Tile(
        text = label,
        a11yLabel = sub,
        selected = selected,
        enabled = enabled,
        shape = shape,
        bg = color,
        tag = "dp-m-$m",
    ) {
        val st = DatePickRules.pickMonth(readState(state), m, req.monthOnly)
        // On a range's end side, the year is replaced by endYear for the chosen month, the current
        // year and date.
        val next = if (req.range && readAwaitingEnd(awaitingEnd)) {
            st.copy(y = DatePickRules.endYear(m, st.y, date))
        } else st
        // Written through commitPick so that on the start side the chosen month also updates the
        // stored start.
        commitPick(date, req, state, awaitingEnd, defaultDate, startDate, next)
        setMessage(message, null)
    }
}

@Composable
private fun RowScope.dayTile(
    i: Int,
    req: DatePick.Req,
    date: LocalDate,
    shape: Shape,
    color: Color,
    state: MutableState<DatePickRules.St>,
    awaitingEnd: MutableState<Boolean>,
    defaultDate: MutableState<LocalDate>,
    startDate: MutableState<LocalDate?>,
    message: MutableState<String?>
) {
    // Tiles are zero-based, so tile 0 is day 1.
    val d = i + 1
    val label = "$d"
    // The spoken label joins the weekday name for the viewed year and month, the month name and
    // the day number.
    val sub = "${DatePickRules.wdayName(readState(state).y, readState(state).m, d)} ${DatePickRules.MON[readState(state).m - 1]} $d"
    val selected = d == readState(state).d
    // The end side checks with the viewed year included (dayOkIn), while other picks use dayOk,
    // which takes only the month and day.
    val enabled = if (req.range && readAwaitingEnd(awaitingEnd)) {
        DatePickRules.dayOkIn(readState(state).y, readState(state).m, d, date, req.hi)
    } else {
        DatePickRules.dayOk(readState(state).m, d, date, req.hi)
    }
    Tile(
        text = label,
        a11yLabel = sub,
        selected = selected,
        enabled = enabled,
        shape = shape,
        bg = color,
        tag = "dp-d-$d",
    ) {
        // pickDay sets the day on the current state, and commitPick stores it as the start when a
        // range is on its start side.
        commitPick(date, req, state, awaitingEnd, defaultDate, startDate, DatePickRules.pickDay(readState(state), d))
        setMessage(message, null)
    }
}

/**
 * Decided by yearOk from the year together with the state's month and day, the bounds and month
 * mode, so a year can be blocked only for the chosen day.
 */
private fun yearEnabled(
    date: LocalDate,
    req: DatePick.Req,
    state: MutableState<DatePickRules.St>,
    year: Int
): Boolean =
    DatePickRules.yearOk(year, readState(state).m, readState(state).d, date, req.hi, req.monthOnly)

/**
 * Picking a year is the last step. Without an error it either moves a range on to its end or marks
 * the sheet closed.
 */
private fun pickYearAt(
    req: DatePick.Req,
    state: MutableState<DatePickRules.St>,
    date: LocalDate,
    awaitingEnd: MutableState<Boolean>,
    defaultDate: MutableState<LocalDate>,
    startDate: MutableState<LocalDate?>,
    message: MutableState<String?>,
    closed: MutableState<Boolean>,
    year: Int
) {
    // pickYear returns the new state together with an error message, or null when there is no
    // error.
    val (st, error) = DatePickRules.pickYear(readState(state), year, req.monthOnly)
    // The state is committed even when there is an error, so the tiles show the chosen year next
    // to the message.
    commitPick(date, req, state, awaitingEnd, defaultDate, startDate, st)
    // This also clears an older message when error is null.
    setMessage(message, error)
    if (error == null) {
        // In a range, a finished start date moves on to picking the end date.
        if (req.range && !readAwaitingEnd(awaitingEnd)) {
            // The view is reseeded from the stored start, or the default date when there is none,
            // and the message then prompts for the end.
            setAwaitingEnd(awaitingEnd, true)
            setSheetRules(state, DatePickRules.init(readStartDate(startDate) ?: readDefaultDate(defaultDate)))
            setMessage(message, "Start set. Now the end date.")
        } else {
            // A single pick, or a range on its end side, is marked closed.
            setClosed(closed, true)
        }
    }
}

/**
 * Jumps the selection to today when today falls within [date, req.hi]; otherwise it only sets a
 * message.
 */
private fun pickToday(
    today: LocalDate,
    date: LocalDate,
    req: DatePick.Req,
    message: MutableState<String?>,
    state: MutableState<DatePickRules.St>,
    awaitingEnd: MutableState<Boolean>,
    defaultDate: MutableState<LocalDate>,
    startDate: MutableState<LocalDate?>
) {
    if (today >= date && today <= req.hi) {
        val step = readState(state).step
        // Today's state takes the current step so that the view does not change level.
        commitPick(date, req, state, awaitingEnd, defaultDate, startDate, DatePickRules.init(today).copy(step = step))
        setMessage(message, null)
        return
    }
    setMessage(message, "Today is outside this range")
}

/**
 * Lays out n tiles in rows of cols. Slots past n become spacers, so each column keeps the same
 * width.
 */
@Composable
private fun TileGrid(
    n: Int,
    cols: Int,
    gap: Dp,
    tile: @Composable RowScope.(i: Int) -> Unit
) {
    // Three-column grids get just enough rows; other grids always get six.
    val rowCount = if (cols == 3) (n + cols - 1) / cols else 6
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(gap),
    ) {
        for (r in 0 until rowCount) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top,
            ) {
                for (cIdx in 0 until cols) {
                    // Tiles are numbered row by row, so row 1, column 2 of a 3-column grid is tile
                    // 5.
                    val i = r * cols + cIdx
                    if (i < n) {
                        tile(i)
                    } else {
                        // Sharing the weight with the tiles keeps a short last row lined up with
                        // the rows above.
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * 月のグリッド。曜日見出しの行と 6 週分の行を並べ、日セルは tile に描かせる。
 * 今日の日付は TodayOrbit で囲み、今日の曜日見出しは強調色で表示する。
 */
@Composable
private fun WeekGrid(y: Int, m: Int, n: Int, todayD: Int, tile: @Composable RowScope.(Int) -> Unit) {
    val palette = LocalPalette.current
    // Used as the number of blank columns before day 1, and also to place today's weekday heading.
    val firstWeekday = DatePickRules.firstWeekday(y, m)
    // 実際に日付が入る週の数
    val rows = (firstWeekday + n + 6) / 7
    // The rows that hold days: firstWeekday 5 with 31 days gives (5 + 31 + 6) / 7 = 6, and
    // firstWeekday 0 with 28 days gives 34 / 7 = 4.
    Column(
        Modifier.fillMaxSize().testTag("dp-week"),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Row(
            Modifier.fillMaxWidth().height(18.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // Today's column is (firstWeekday + todayD − 1) % 7. For example, firstWeekday 2 and
            // todayD 10 give 11 % 7 = 4. A todayD of 0 highlights no heading.
            DatePickRules.WD.forEachIndexed { i, s ->
                val isTodayWeekday = todayD > 0 && (firstWeekday + todayD - 1) % 7 == i
                Text(
                    s,
                    Modifier.weight(1f).testTag("dp-wd-$i"),
                    color = if (isTodayWeekday) palette.accent else palette.muted,
                    fontSize = 12.sp,
                    fontWeight = if (isTodayWeekday) FontWeight.ExtraBold else FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
            }
        }
        // Six rows are always laid out, and rows past the used count stay empty but keep their
        // weight, so the grid's height does not change from month to month.
        repeat(6) { r ->
            Row(
                Modifier.fillMaxWidth().weight(1f),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                if (r < rows) {
                    for (c in 0 until 7) {
                        // Converts a slot into a zero-based day. With firstWeekday 3, row 0 column
                        // 3 gives idx 0, which is day 1, and earlier slots go negative and become
                        // spacers.
                        val idx = r * 7 + c - firstWeekday
                        if (idx >= 0 && idx < n) {
                            // idx is zero-based and todayD is a day number, hence the + 1. Only
                            // that cell is wrapped in the orbit marker.
                            if (idx + 1 == todayD) {
                                TodayOrbit(Modifier.weight(1f).fillMaxHeight()) { tile(idx) }
                            } else {
                                tile(idx)
                            }
                        } else {
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}

/** One row of the week grid, filling its slot; [cell] is called with [index]. */
@Composable private fun weekGridCells(cell: @Composable RowScope.(Int) -> Unit, index: Int) {
  // Fills the whole slot and places the one cell at its top start.
  Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
    cell(index)
  }
}

/**
 * The "today" marker. It paints an even-odd ring around the cell's rounded
 * rectangle and a bright arc that sweeps around it, rotated by the turn
 * angle (degrees), plus a glowing head where the arc meets the cell edge.
 * With reduced motion the turn stays fixed at 300°.
 */
@Composable
private fun TodayOrbit(modifier: Modifier, content: @Composable () -> Unit) { val p = LocalPalette.current
  // The context is needed to read the reduced-motion setting.
  val context = LocalContext.current
  // The setting is read once per composition of the marker, so it does not update while the marker
  // is shown.
  val reduce = remember { Sfx.reduceMotion(context) }
  // A flat, linear 3.2 s cycle. One shared turn carries the arc and its bright
  // head so the two cannot drift apart.
  val t = rememberInfiniteTransition("today-orbit")
  // Runs from 0 to 360 degrees over 3200 ms and then starts again, so the head goes round once per
  // cycle.
  val angle by t.animateFloat(0f, 360f, infiniteRepeatable(tween(3200, 0, LinearEasing)), "turn")
  // With reduced motion the transition keeps running, but its value is not used.
  val turn = if (reduce) 300f else angle
  val glow = p.accent2
  val fill = p.accentFill
  Box(modifier.testTag("dp-today-mark").drawWithContent {
    drawContent()
    // The ring's thickness, which is also how far in its inner edge sits.
    val edge = 2.5.dp.toPx()
    val cellRound = 12.dp.toPx()
    // Under the even-odd rule the inner rounded rect cuts a hole, so only the band between the two
    // edges is filled. The inner radius shrinks by edge so the band stays even at the corners.
    val border = Path().apply { fillType = PathFillType.EvenOdd // ring: the outer rect minus the rect inset by edge
      addRoundRect(RoundRect(0f, 0f, size.width, size.height, CornerRadius(cellRound)))
      addRoundRect(RoundRect(edge, edge, size.width - edge, size.height - edge, CornerRadius(cellRound - edge))) }
    // A faint base ring is always drawn, so the cell reads as today even where the arc is absent.
    drawPath(border, fill.copy(alpha = .35f))
    // Everything inside is clipped to the ring, so the sweep shows only on the band.
    clipPath(border) {
      // Arc on the ring: transparent for the non-drawing slice, then the
      // accent fill into its accent head. The wrap (1 → 0) stays transparent.
      rotate(turn, center) {
        // A circle whose radius is the cell's larger side, centred on the cell, covers every
        // corner. Rotating it by turn moves the coloured slice, which spans 0.55 to 1.0 of the
        // sweep, around the ring.
        drawCircle(Brush.sweepGradient(.00f to Color.Transparent, .55f to Color.Transparent, .80f to fill, .97f to glow, 1.00f to Color.Transparent), size.maxDimension, center) }
    }
    // The head sits where its ray (8° behind the turn) leaves the cell's outer
    // rectangle, pulled in a little from the rounded corners.
    val rad = Math.toRadians((turn - 8f).toDouble())
    // Half the width and half the height, measured from the centre.
    val hx = size.width / 2f; val hy = size.height / 2f
    // The distance along the ray to the rectangle's edge is set by whichever axis it reaches
    // first. For a 40×40 cell at 45°, 1 / (0.707 / 20) ≈ 28.3, which lands the head at the corner
    // before clamping.
    val f = 1f / max(abs(cos(rad).toFloat()) / hx, abs(sin(rad).toFloat()) / hy)
    // The clamp margin is 30% of the corner radius, so the head stays off the curved part of each
    // corner.
    val corner = cellRound * .3f
    // Each axis is clamped on its own to ±(half-size − corner), which keeps the head inside the
    // straight stretches of the edges.
    val head = Offset(center.x + (cos(rad) * f).toFloat().coerceIn(-hx + corner, hx - corner),
      center.y + (sin(rad) * f).toFloat().coerceIn(-hy + corner, hy - corner))
    // A soft glow and a small bright dot at the head.
    drawCircle(Brush.radialGradient(listOf(glow.copy(alpha = .55f), Color.Transparent), head, 7.dp.toPx()), 7.dp.toPx(), head)
    // The solid core is drawn last, so it sits on top of the glow.
    drawCircle(glow, 2.2.dp.toPx(), head)
  }, Alignment.TopStart) { content() }
}

// A selectable tile that draws its label on a coloured, clickable box.
@Composable private fun RowScope.Tile(
    text: String,
    a11yLabel: String,
    selected: Boolean,
    enabled: Boolean,
    shape: Shape,
    bg: Color,
    tag: String,
    onClick: () -> Unit,
) {
    // The tile takes an equal share of the row and its full height, but never less than 40dp.
    val palette = LocalPalette.current
    val base = Modifier
        .weight(1f)
        .fillMaxHeight()
        // At least 40dp tall.
        .heightIn(min = 40.dp)
        .clip(shape)
        // The accent fill of a selected tile wins over the given background.
        .background(if (selected) palette.accentFill else bg)
        .clickable(enabled = enabled, onClick = onClick)
        .testTag(tag)
        .semantics {
            // Screen readers get the fuller label, such as the month name, instead of the short
            // text drawn on the tile.
            contentDescription = a11yLabel
            this.selected = selected
            role = Role.Button
            // The node is marked disabled as well as made unclickable, so assistive tools report
            // the tile as unavailable.
            if (!enabled) disabled()
        }

    Box(modifier = base, contentAlignment = Alignment.Center) {
        // A selected tile shows its contrast colour on the accent fill, whether or not it is
        // enabled.
        val textColor = if (selected) {
            palette.onAccentFill
        } else {
            palette.text.copy(alpha = if (enabled) 1f else 0.3f) // fades when disabled
        }
        Text(
            text = text,
            color = textColor,
            fontSize = 20.sp,
            fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.Bold,
            maxLines = 1,
        )
    }
}

/**
 * Shows the years from lo to hi in a five-column grid, with a search field and, when there are
 * many years, decade chips. A tap on an allowed year, or Done on an allowed guess, calls onPick.
 */
@Composable
private fun YearView(
    v: Int,
    lo: Int,
    hi: Int,
    thisYear: Int,
    ok: (Int) -> Boolean,
    shape: Shape,
    bg: Color,
    onPick: (Int) -> Unit,
) {
    val p = LocalPalette.current
    // When manyYears is true, the grid gets decade header rows and the chip row is shown.
    val many = DatePickRules.manyYears(lo, hi)
    // Years in range; with many years, a negative cell -decade heads each decade.
    val cells = remember(lo, hi) {
        // Headers are stored as negative decade values so they cannot clash with a year. For lo
        // 1986 and hi 2012 this gives -1980, 1986–1989, -1990, 1990–1999, -2000, … -2010,
        // 2010–2012.
        buildList {
            for (y in lo..hi) {
                if (many && (y == lo || y % 10 == 0)) add(-(y / 10 * 10))
                add(y)
            }
        }
    }
    // The grid's scroll state, which center reads for its layout and scrolls.
    val grid = rememberLazyGridState()
    // Only digits are kept, at most four.
    var typed by remember { mutableStateOf("") }
    // The year the search points to. It gets a light highlight and is what Done picks.
    var guess by remember { mutableStateOf<Int?>(null) }
    // The decade of v, for example 1986 gives 1980. It marks the selected chip.
    var dec by remember { mutableIntStateOf(v / 10 * 10) }

    // Scrolls the grid so that year n sits near the middle of the view, five years to a row.
    suspend fun center(n: Int) {
        // Searching for a positive year can never match a header entry.
        val idx = cells.indexOf(n)
        if (idx < 0) return
        val info = grid.layoutInfo
        val h = info.viewportEndOffset - info.viewportStartOffset
        // Uses the target item's own height if it is visible, then the first visible item's
        // height, and 0 when nothing is laid out.
        val cell = info.visibleItemsInfo.firstOrNull { it.index == idx }?.size?.height
            ?: info.visibleItemsInfo.firstOrNull()?.size?.height ?: 0
        // For example, a 600px viewport with 60px cells gives (540 / 2) / 60 = 4 rows above, so
        // the scroll goes to idx − 20, five items per row. With no layout data it scrolls straight
        // to idx.
        val rowsAbove = if (h > 0 && cell > 0) (h - cell) / 2 / cell else 0
        grid.scrollToItem((idx - rowsAbove * 5).coerceAtLeast(0))
    }

    // Runs once on entry, to bring the current year into view.
    LaunchedEffect(Unit) { center(v) }
    // Setting this starts the effect below, which scrolls to that year.
    var jump by remember { mutableStateOf<Int?>(null) }
    // Scroll to the year the search or a decade chip points at.
    LaunchedEffect(jump) { jump?.let { center(it) } }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp)
                .clip(if (Design.loop.value) RoundedCornerShape(16.dp) else chamfer6)
                .background(bg)
                .border(1.5.dp, p.accentFill, if (Design.loop.value) RoundedCornerShape(16.dp) else chamfer6)
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.Search, null, tint = p.muted, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Box(Modifier.weight(1f)) {
                // The placeholder sits under the field in the same Box and shows only while the
                // text is empty.
                if (typed.isEmpty()) Text("Type a year, like 86", color = p.muted, fontSize = 15.sp)
                BasicTextField(
                    value = typed,
                    onValueChange = { s ->
                        typed = s.filter { it.isDigit() }.take(4)
                        // Two digits are enough: take the year in range ending in them, closest to v.
                        val found = if (typed.isEmpty()) null
                        else (lo..hi).filter { it.toString().endsWith(typed) }.minByOrNull { abs(it - v) }
                        guess = found
                        if (found != null) {
                            // For example, with lo 1900, hi 2030 and v 2010, typing "86" finds
                            // 1986. Typing "1" finds 2011 rather than 2001, since it is 1 year
                            // from v against 9.
                            jump = found
                            // The decade chip follows the match.
                            dec = found / 10 * 10
                        }
                    },
                    modifier = Modifier.fillMaxWidth().testTag("dp-yq")
                        .semantics { contentDescription = "Type a year. Two digits are enough" },
                    textStyle = TextStyle(color = p.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { guess?.let { if (ok(it)) onPick(it) } }),
                    singleLine = true,
                    cursorBrush = SolidColor(p.accentFill),
                )
            }
        }

        // decades gives the list of chip start years for the range.
        if (many) {
            val decs = DatePickRules.decades(lo, hi)
            val chips = rememberLazyListState()
            LaunchedEffect(Unit) {
                // Scrolls so the chosen decade's chip is second from the left. An unknown decade
                // gives index -1 − 1, which is held at 0.
                chips.scrollToItem((decs.indexOf(dec) - 1).coerceAtLeast(0))
            }
            LazyRow(Modifier.fillMaxWidth().padding(vertical = 8.dp), state = chips,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(decs.size) { i ->
                    val from = decs[i]
                    // Only the chip for dec is filled.
                    val on = dec == from
                    Text(
                        "${from}s",
                        color = if (on) bg else p.text,
                        fontSize = 13.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.then(if (Design.loop.value) Modifier.clip(CircleShape) else Modifier.clip(chamfer6))
                            .semantics { contentDescription = "The ${from}s" }
                            .background(if (on) p.accentFill else bg)
                            .then(if (Design.loop.value) Modifier.border(1.5.dp, if (on) p.accentFill else p.muted, CircleShape) else Modifier.border(1.5.dp, if (on) p.accentFill else p.muted, chamfer6))
                            .clickable {
                                // dec changes at once, while jump is clamped to the range: the
                                // 1980s chip with lo 1986 jumps to 1986.
                                dec = from
                                // Tapping the chip of the year jump already holds does not change
                                // jump, so the effect does not scroll again.
                                jump = from.coerceIn(lo, hi)
                            }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                }
            }
        } else {
            Spacer(Modifier.height(8.dp))
        }

        LazyVerticalGrid(
            columns = GridCells.Fixed(5),
            state = grid,
            modifier = Modifier.fillMaxWidth().weight(1f).testTag("dp-years"),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A header spans the full line of five; each year takes one column.
            items(cells.size, span = { i -> if (cells[i] < 0) GridItemSpan(maxLineSpan) else GridItemSpan(1) }) { i ->
                val n = cells[i]
                // A header shows its decade as a positive number, for example "the 1980s".
                if (n < 0) {
                    Text(
                        "the ${-n}s",
                        color = p.muted, fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 1.5.sp,
                        modifier = Modifier.padding(vertical = 8.dp, horizontal = 4.dp),
                    )
                } else {
                    val on = n == v
                    val blocked = !ok(n)
                    // Years after the current year are drawn muted but can still be tapped when ok
                    // allows them.
                    val future = n > thisYear
                    // The searched year, or a blocked year that was tapped, gets the light fill
                    // and the accent border.
                    val hit = n == guess
                    val line = when {
                        on -> bg
                        blocked || future -> p.muted
                        else -> p.text
                    }
                    // A tap on a blocked year only moves the highlight there; only an allowed year
                    // calls onPick.
                    Column(
                        modifier = Modifier
                            .clip(shape)
                            .background(
                                when {
                                    on -> p.accentFill
                                    hit -> p.accentFill.copy(alpha = 0.15f)
                                    else -> bg
                                }
                            )
                            .border(1.5.dp, if (on || hit) p.accentFill else p.muted.copy(alpha = 0.3f), shape)
                            .clickable { if (blocked) guess = n else onPick(n) }
                            .padding(vertical = 12.dp).semantics {
                                // The spoken text marks the current year and future years.
                                contentDescription = when {
                                    n == thisYear -> "$n, this year"
                                    future -> "$n, in the future"
                                    else -> "$n"
                                }
                            },
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            n.toString(),
                            color = line, fontSize = 15.sp,
                            fontWeight = if (on) FontWeight.Bold else FontWeight.Medium,
                            textAlign = TextAlign.Center,
                            textDecoration = if (blocked) TextDecoration.LineThrough else TextDecoration.None,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // The "now" caption switches to the background colour on a selected cell
                        // so it stays readable.
                        if (n == thisYear) Text("now", color = if (on) bg else p.muted,
                            fontSize = 9.sp, fontWeight = FontWeight.Black, letterSpacing = 0.8.sp,
                            textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }
}

// ─── YEAR VIEW ──────────────────────────────────────────────────────────
// Typed year entry and the decade pills.

private fun getYearText(state: MutableState<String>): String = state.value

/**
 * The year parsed from the typed digits, or null when none fits.
 */
private fun getParsedYear(state: MutableState<Int?>): Int? = state.value

/**
 * The selected decade's start year, such as 1980.
 */
private fun getSelectedYear(state: MutableIntState): Int = state.intValue

/**
 * The year to page to; year cells with this value get the pending border.
 */
private fun getPageYear(state: MutableState<Int?>): Int? = state.value

// Scrolls the grid so the given year sits a few items below the top.
private suspend fun center(years: List<Int>, state: LazyGridState, year: Int) {
    // Scrolls so the year sits seven items below the top, for example index 20 goes to 13. A
    // missing year has index -1, which is held at 0, so the grid goes to the top.
    state.scrollToItem((years.indexOf(year).coerceAtLeast(0) - 7).coerceAtLeast(0))
}

private fun yearViewOnValueChange(
    t: String,
    currentYear: Int,
    minYear: Int,
    maxYear: Int,
    yearText: MutableState<String>,
    parsedYear: MutableState<Int?>,
    pageYear: MutableState<Int?>,
    selectedYear: MutableIntState,
) {
    // For example, typing "19a86x" stores "1986".
    val digits = t.filter { it.isDigit() }.take(4)   // 4-digit year
    setYearText(yearText, digits)
    // typedYear reads the year from the digits given today's year and the bounds, or returns null.
    setYearPick(parsedYear, DatePickRules.typedYear(getYearText(yearText), currentYear, minYear, maxYear))
    getParsedYear(parsedYear)?.let { n ->
        setYearPending(pageYear, n)          // page to it
        setYearIndex(selectedYear, (n / 10) * 10)         // keep the decade grid in sync
    }
}

/**
 * Done does nothing while there is no parsed year or isValid rejects it.
 */
private fun KeyboardActionScope.yearViewOnDone(
    parsedYear: MutableState<Int?>,
    isValid: (Int) -> Boolean,
    onDone: (Int) -> Unit,
) {
    getParsedYear(parsedYear)?.takeIf { isValid(it) }?.let(onDone)   // Done commits
}

// One decade pill. Tapping it selects that decade and pages into it.
@Composable
private fun LazyItemScope.yearViewItem(
    index: Int,
    decades: List<Int>,
    palette: Palette,
    unselectedFill: Color,
    minYear: Int,
    maxYear: Int,
    selectedYear: MutableIntState,
    pageYear: MutableState<Int?>,
) {
    // The pill's value is a decade's start year, such as 1980.
    val y = decades[index]
    val selected = y == getSelectedYear(selectedYear)
    Box(
        Modifier
            .heightIn(min = 44.dp)
            .clip(LoopShapes.pill)
            .background(if (selected) palette.accentFill.copy(alpha = 0.16f) else unselectedFill)
            .border(1.dp, if (selected) palette.accentFill else palette.line, LoopShapes.pill)
            .clickable {
                setYearIndex(selectedYear, y)   // the tapped decade becomes the selection
                // Pages to two years into the decade, kept within the bounds: the 1980s with
                // minYear 1986 gives min(maxYear, 1982) = 1982, which is raised to 1986.
                setYearPending(pageYear, min(maxYear, y + 2).coerceAtLeast(minYear))
            }
            .padding(horizontal = 14.dp)
            .testTag("dp-dec-${y}")
            .semantics { contentDescription = "Jump to the ${y}s"; this.selected = selected },
        contentAlignment = Alignment.Center,
    ) {
        // The selected pill keeps its light fill and shows its label in the accent colour.
        Text("${y}s", color = if (selected) palette.accent else palette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun LazyGridItemScope.yearViewItem(
    years: List<Int>,
    selectedYear: Int,
    isEnabled: (Int) -> Boolean,
    todayYear: Int,
    cellShape: Shape,
    pal: Palette,
    cellBg: Color,
    onYearPick: (Int) -> Unit,
    pendingYear: MutableState<Int?>,
    idx: Int,
) {
    // Negative entries are decade headers, and the positive entries are years.
    val item = years[idx]
    if (item < 0) {
        // Negative entries are decade headers.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The header's text is removed from semantics, so screen readers skip it.
            Text(
                "${-item}s",
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.2.sp,
                color = pal.muted,
                modifier = Modifier.clearAndSetSemantics {},
            )
            Spacer(Modifier.width(8.dp))
            Box(
                Modifier
                    .weight(1f)
                    .height(1.dp)
                    .background(pal.line)
            )
        }
    } else {
        // Real year cell.
        val year = item
        val yrSelected = year == selectedYear
        val yrToday = year == todayYear
        val yrEnabled = isEnabled(year)
        // Set when a decade pill or the search points at this year.
        val isPressedPending = getPageYear(pendingYear) == year
        val yrBg = when {
            yrSelected -> pal.accentFill
            else -> cellBg
        }
        // Today ring is 1.5dp when not selected; the pending year gets the wider 2dp ring.
        val yrShape = cellShape
        // The first match wins: selected gets no border, then pending gets 2dp, then today gets
        // 1.5dp.
        val yrBorder = when {
            yrSelected -> Modifier
            isPressedPending -> Modifier.border(2.dp, pal.accentFill, yrShape)
            yrToday -> Modifier.border(1.5.dp, pal.accentFill, yrShape)
            else -> Modifier
        }
        // Keyed on the callback and the year, so recomposition does not build a new click lambda.
        val yrPick = remember(onYearPick, year) { { onYearPick(year) } }
        val yrClickable = Modifier
            .height(52.dp)
            .clip(yrShape)
            .background(yrBg)
            .then(yrBorder)
            .clickable(enabled = yrEnabled, onClick = yrPick)
            .testTag("dp-y-" + year)
            .semantics {
                contentDescription = year.toString()
                selected = yrSelected
                role = Role.Button
                // Disabled years also lose their click and fade to 30% alpha below.
                if (!yrEnabled) disabled()
            }
        Box(yrClickable, contentAlignment = Alignment.Center) {
            Text(
                year.toString(),
                fontSize = 16.sp,
                fontWeight = if (yrSelected) FontWeight.ExtraBold else FontWeight.SemiBold,
                color = when {
                    yrSelected -> pal.onAccentFill
                    // Today's year is coloured with the accent only when it is not selected.
                    yrToday -> pal.accent
                    else -> pal.text.copy(alpha = if (yrEnabled) 1f else 0.3f)
                },
                maxLines = 1,
            )
        }
    }
}

/**
 * Writes the first sheet date into its holder.
 */
private fun setSheetDateFirst(s: MutableState<LocalDate>, v: LocalDate) { s.value = v }
private fun setSheetDateSecond(s: MutableState<LocalDate>, v: LocalDate) { s.value = v }
/**
 * Every write of the picker state in this file goes through this setter.
 */
private fun setSheetRules(s: MutableState<DatePickRules.St>, v: DatePickRules.St) { s.value = v }
private fun setSheetText(s: MutableState<String>, v: String) { s.value = v }
private fun setYearText(s: MutableState<String>, v: String) { s.value = v }
private fun setYearPick(s: MutableState<Int?>, v: Int?) { s.value = v }
/**
 * Uses intValue, so MutableIntState holds the value without boxing.
 */
private fun setYearIndex(s: MutableIntState, v: Int) { s.intValue = v }
private fun setYearPending(s: MutableState<Int?>, v: Int?) { s.value = v }
/**
 * Reads the current value of an animated float state, such as a progress value.
 */
private fun todayOrbitProgress(
    d: androidx.compose.runtime.State<Float>
): Float = d.value
