package com.obbetro.app.ui

import com.obbetro.shared.long
import com.obbetro.shared.s
import com.obbetro.shared.truthy
import java.time.LocalDate
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Shift-planner maths. Pure and side-effect free.
 *
 * Conventions:
 *  - a shift is OVERNIGHT when end ≤ start; it then occupies the start day AND
 *    the next day;
 *  - "off" shifts always occupy only the start day;
 *  - total minutes = (end - start), plus 1440 when end ≤ start, minus an optional break.
 */
object ShiftMath {

    /** Maximum pattern length. */
    const val MAX_PATTERN = 42

    /** Default overtime multiplier, x100. */
    const val OT_DEFAULT = 150

    val PALETTE = listOf(
        "#22E3FF", "#8B5CF6", "#C8F135", "#FF9F43", "#FF5C8A",
        "#2ED573", "#FFD32A", "#4D7CFE", "#B0BAD9", "#FF6B6B",
    )

    /** Reminder choices (minutes before). */
    val REMIND = listOf(0, 15, 30, 60, 120)

    // ---------------------------------------------------------------- validation

    private val TIME_RE = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")
    private val COLOR_RE = Regex("^#[0-9a-fA-F]{6}$")

    fun isTime(s: String?): Boolean = s != null && TIME_RE.matches(s)
    fun isColor(s: String?): Boolean = s != null && COLOR_RE.matches(s)

    /**
     * Assumes an isTime-valid "HH:MM"; callers check that first.
     */
    private fun mins(time: String): Int = time.substring(0, 2).toInt() * 60 + time.substring(3, 5).toInt()

    // ---------------------------------------------------------------- date math

    fun addDays(s: String, n: Int): String = LocalDate.parse(s).plusDays(n.toLong()).toString()

    /** Monday of the ISO week containing [s]. */
    fun monday(s: String): String {
        val d = LocalDate.parse(s)
        // ISO day numbers put Monday at 1, so Monday subtracts 0 and Sunday subtracts 6.
        return d.minusDays((d.dayOfWeek.value - 1).toLong()).toString()
    }

    fun diffDays(a: String, b: String): Long =
        ChronoUnit.DAYS.between(LocalDate.parse(a), LocalDate.parse(b))

    // ------------------------------------------------------------ shift shape

    private fun off(s: Map<String, Any?>): Boolean = truthy(s["off"])

    /** A shift that runs past midnight (end ≤ start). */
    fun overnight(s: Map<String, Any?>): Boolean {
        if (off(s) || !isTime(s(s["start"])) || !isTime(s(s["end"]))) return false
        return mins(s["end"].toString()) <= mins(s["start"].toString())
    }

    /** Worked minutes net of break; 0 for off/invalid. */
    fun minutes(s: Map<String, Any?>): Long {
        if (off(s) || !isTime(s(s["start"])) || !isTime(s(s["end"]))) return 0
        var diff = mins(s["end"].toString()) - mins(s["start"].toString())
        // An end at or before the start wraps past midnight: 22:00→06:00 is -960 + 1440 = 480.
        // Equal start and end make a full 1440.
        if (diff <= 0) diff += 1440
        val gross = diff.toLong()
        val brk = long(s["break_min"]) ?: 0
        // A break longer than the shift clamps to 0, never negative.
        return maxOf(0, gross - brk)
    }

    /** 24-hour "HH:MM" → "9 am" / "1:30 pm" (12-hour); "14:00" in 24h mode. */
    fun clock(t: String, suffix: Boolean = true): String {
        if (com.obbetro.shared.WhenParser.h24) return t.substring(0, 5)
        val h = t.substring(0, 2).toInt()
        val m = t.substring(3, 5)
        // Hours 0 and 12 both show as 12.
        val h12 = (h % 12).let { if (it == 0) 12 else it }
        val min = if (m == "00") "" else ":$m"
        val ap = if (suffix) if (h < 12) " am" else " pm" else ""
        return "$h12$min$ap"
    }

    /** Human range e.g. "9 am–5 pm"; "Off" when resting or invalid. */
    fun range(s: Map<String, Any?>): String {
        val st = s(s["start"])
        val en = s(s["end"])
        if (off(s) || !isTime(st) || !isTime(en)) return "Off"
        val st12 = st!!.substring(0, 2).toInt() < 12
        val en12 = en!!.substring(0, 2).toInt() < 12
        // The start's am/pm is dropped only when both ends share a half-day and the shift does not
        // wrap. 09:00–11:30 gives "9–11:30 am", while 09:00–17:00 gives "9 am–5 pm".
        val suffix = !(st12 == en12 && !overnight(s))
        return "${clock(st, suffix)}–${clock(en)}"
    }

    // ------------------------------------------------------------------- byDay

    /**
     * Group shifts onto the days they occupy, bounded to [from, to]. A normal or
     * off shift lands on its own day only; an overnight shift also lands on the
     * next day, flagged `cont`. Returns a date-keyed (`yyyy-MM-dd`) map in
     * insertion order; each day lists continuations first, then by start time.
     */
    fun byDay(shifts: List<Map<String, Any?>>, from: String, to: String): Map<String, List<Entry>> {
        val out = LinkedHashMap<String, MutableList<Entry>>()
        fun put(d: String, s: Map<String, Any?>, cont: Boolean) {
            // ISO yyyy-MM-dd strings sort like dates, so plain string comparison works here; both
            // bounds are inclusive.
            if (d < from || d > to) return
            out.getOrPut(d) { mutableListOf() }.add(Entry(s, cont))
        }
        for (s in shifts) {
            val d = s["date"].toString()
            put(d, s, false)
            // Off shifts never wrap, since overnight() returns false for them, so they land on one
            // day only.
            if (overnight(s)) put(addDays(d, 1), s, true)
        }
        for (list in out.values) {
            // Continuations come first; a shift with no start sorts after every real "HH:MM" via
            // "99".
            list.sortWith(compareBy({ if (it.cont) 0 else 1 }, {
                val st = s(it.shift["start"])
                (if (st.isNullOrEmpty()) "99" else st)
            }))
        }
        return out
    }

    /** Monday→Sunday dates covering a month's calendar grid (always 6 rows). */
    fun monthGrid(month: String): List<String> {
        val first = monday("$month-01")          // month is "YYYY-MM"
        // 42 days always covers the month: a 31-day month starting on a Sunday needs only 6 + 31 =
        // 37.
        return (0 until 42).map { addDays(first, it) }
    }

    data class Entry(val shift: Map<String, Any?>, val cont: Boolean)

    // ------------------------------------------------------------ role mapping

    /**
     * Resolve the team's D/N/E/OFF roles from its shift types, picking by code
     * and falling back to heuristics. Archived types are ignored. A role that
     * cannot be resolved maps to 0.
     */
    fun roleTypes(types: List<Map<String, Any?>>): Map<Char, Long> {
        val live = types.filter { !truthy(it["archived"]) }
        val work = live.filter { !off(it) }
        val day = roleTypesCode(live, "D")
            ?: work.firstOrNull { !overnight(it) } ?: work.firstOrNull()
        /**
         * Night falls back to the first wrapping work type, then to day.
         */
        val night = roleTypesCode(live, "N") ?: work.firstOrNull { overnight(it) } ?: day
        val evening = roleTypesCode(live, "E")
            ?: work.firstOrNull { it !== day && it !== night && !overnight(it) } ?: day
        /**
         * Off has no fallback to a work type; with no off type it resolves to 0.
         */
        val offT = roleTypesCode(live, "OFF") ?: live.firstOrNull { off(it) }
        return mapOf(
            'D' to (long(day?.get("id")) ?: 0),
            'N' to (long(night?.get("id")) ?: 0),
            'E' to (long(evening?.get("id")) ?: 0),
            'O' to (long(offT?.get("id")) ?: 0),
        )
    }

    private fun roleTypesCode(live: List<Map<String, Any?>>, code: String): Map<String, Any?>? =
        live.firstOrNull { it["code"].toString().uppercase() == code }

    // --------------------------------------------------------------- presets

    /** A built-in rotation, stored as a `roles` string. */
    data class Preset(val key: String, val name: String, val roles: String)

    val PRESETS = listOf(
        Preset("4on4off", "4 On 4 Off", "DDDDOOOO"),
        Preset("ddnn", "2 Days 2 Nights 4 Off", "DDNNOOOO"),
        Preset("panama", "2-2-3 Panama", "DDOODDDOODDOOO"),
        Preset("dupont", "DuPont", "NNNNOOODDDONNNOOODDDDOOOOOOO"),
        Preset("52", "5-2 Weekdays", "DDDDDOO"),
    )

    /** Expand a preset into team shift-type ids (length = preset length). */
    fun presetPattern(key: String, types: List<Map<String, Any?>>): List<Long> {
        val p = PRESETS.firstOrNull { it.key == key } ?: return emptyList()
        val roles = roleTypes(types)
        /**
         * 'O' in preset strings is the off role; an unresolved role gives 0.
         */
        return p.roles.map { roles[it] ?: 0L }
    }

    // ------------------------------------------------------------ parsePattern

    /**
     * Parse a pasted pattern; "-", "_" and "·" mean no shift (id 0). Returns
     * shift-type ids plus any unknown tokens. Separators are whitespace or commas.
     */
    fun parsePattern(text: String, types: List<Map<String, Any?>>): Pair<List<Long>, List<String>> {
        val live = types.filter { !truthy(it["archived"]) }
        val ids = mutableListOf<Long>()
        val bad = mutableListOf<String>()
        // Tokens are upper-cased before matching, so codes match regardless of case.
        val tokens = text.uppercase().split(Regex("[\\s,]+")).filter { it.isNotEmpty() }
        for (tok in tokens) {
            if (tok == "-" || tok == "_" || tok == "·") {
                ids += 0
                continue
            }
            val m = live.firstOrNull { it["code"].toString().uppercase() == tok }
            // Unknown tokens add no id, so ids can be shorter than the token list.
            if (m != null) ids += long(m["id"]) ?: 0 else bad += tok
        }
        return ids to bad
    }

    /** Pattern array → space-separated codes, "-" for none or unknown. */
    fun patternText(pattern: List<Long>, types: List<Map<String, Any?>>): String =
        pattern.joinToString(" ") { id ->
            types.firstOrNull { long(it["id"]) == id && id != 0L }
                ?.get("code")?.toString() ?: "-"
        }

    /** Shift-type id for a date from a start/pattern/end window (null if outside). */
    fun rotationAt(pattern: List<Long>, startDate: String, endDate: String?, date: String): Long? {
        val n = pattern.size
        // endDate is inclusive. Dates before startDate return null, so previewWeeks shows null for
        // the days between the Monday and the start.
        if (n == 0 || date < startDate || (endDate != null && date > endDate)) return null
        val idx = diffDays(startDate, date)
        val m = idx % n
        // The guard keeps idx non-negative; the extra (+ n) % n still keeps the index in range.
        return pattern[((m + n) % n).toInt()]
    }

    /** (date, shift-type id) pairs for [weeks] weeks from the Monday of [startDate]. */
    fun previewWeeks(
        pattern: List<Long>, startDate: String, endDate: String?, weeks: Int = 4,
    ): List<Pair<String, Long?>> {
        val start = monday(startDate)
        return (0 until weeks * 7).map { i ->
            val date = addDays(start, i)
            date to rotationAt(pattern, startDate, endDate, date)
        }
    }

    // -------------------------------------------------------------- swap state

    /**
     * Pure state machine taking a swap from open to its next state. Returns null
     * when an actor cannot make that transition.
     */
    fun swapNext(state: String?, action: String, who: String?): String? {
        // Only an open swap can change; every other state returns null for any action.
        if (state != "open") return null
        if (action == "accept" && who == "to") return "accepted"
        if (action == "decline" && who == "to") return "declined"
        if (action == "cancel" && (who == "from" || who == "owner")) return "canceled"
        return null
    }

    /** Minutes as "1h 30m" / "45m" / "2h". */
    fun hm(m0: Long?): String {
        val t = m0 ?: 0
        val h = t / 60
        // For example, 90 → "1h 30m", 45 → "45m", 0 or null → "0h".
        val m = t % 60
        return when {
            h > 0 && m > 0 -> "${h}h ${m}m"
            m > 0 -> "${m}m"
            else -> "${h}h"
        }
    }

    // ---------------------------------------------------------------- pay maths

    /** Totals over a set of shifts: minutes, counts, pay and overtime. */
    data class PayTotals(
        val minutes: Long,
        val shifts: Int,
        val work: Int,
        val payCents: Long,
        val otMinutes: Long,
        val otCents: Long,
        val unpaidMinutes: Long,    // worked, in range, but no rate set (excluded silently)
    )

    /**
     * Pay for a minute total at an hourly rate and multipliers (both x100):
     * rate 0 ⇒ 0.
     */
    fun payOf(m: Long, rate: Long, mult: Long = 100, extra: Long = 100): Long {
        if (rate == 0L) return 0
        /**
         * Dividing by 600000 turns minutes into hours (60) and removes both x100 multipliers (100
         * × 100). For example, 90 min at 2000 cents/h with both multipliers at 100 gives 3000
         * cents.
         */
        return CrewMath.jsRound(m.toDouble() * rate * mult * extra / 600000)
    }

    /**
     * Team totals + pay summed over [shifts], with hours accumulated per week
     * (Monday of each shift's date; a cross-midnight shift counts wholly to its
     * start week). OT = only the minutes past [regularMin] in that week; worked
     * minutes without a rate are counted as unpaid; shifts before [from]/after
     * [to] still seed the weekly accumulator so OT is correct from the first
     * counted day. [types] is typeId → type map.
     */
    fun payTotals(
        shifts: List<Map<String, Any?>>,
        types: Map<Long, Map<String, Any?>>,
        from: String?, to: String?,
        regularMin: Long = 0,
        otX100: Long = OT_DEFAULT.toLong(),
        rateCents: Long? = null,            // per-hour rate override
    ): PayTotals {
        // Accumulation order decides which shifts in a week carry the overtime. Sorting by date,
        // start, then id makes the later shifts take it, and gives the same answer for any input
        // order.
        val ordered = shifts.sortedWith(compareBy(
            { it["date"].toString() },
            { s(it["start"]) ?: "" },
            { long(it["id"]) ?: 0L },
        ))
        val weekAcc = HashMap<String, Long>()
        var tMin = 0L; var tShifts = 0; var tWork = 0
        var pay = 0L; var otMin = 0L; var otPay = 0L; var unpaid = 0L
        for (s in ordered) {
            val m = minutes(s)
            val ws = monday(s["date"].toString())
            val prev = weekAcc[ws] ?: 0L
            val nw = prev + m
            weekAcc[ws] = nw
            val d = s["date"].toString()
            // The week total is updated before this range check, so shifts outside [from, to]
            // still count toward the weekly threshold but add no pay or totals.
            if ((from != null && d < from) || (to != null && d > to)) continue
            val tt = long(s["type_id"])?.let { types[it] }
            // The override applies only when positive; otherwise the type's pay_cents is used, and
            // 0 when the type is absent.
            val rate = if (rateCents != null && rateCents > 0) rateCents
                       else (long(tt?.get("pay_cents")) ?: 0L)
            // A missing, zero or negative type multiplier counts as 100 (1×).
            val typeMult = long(tt?.get("mult_x100"))?.takeIf { it > 0 } ?: 100L
            // Overtime is only the part of this shift that pushes the week past regularMin, never
            // more than the shift itself. With regularMin 2400, a prior 2100 and m 480, nw is 2580
            // and OT is 180; with a prior 2500 it is all 480. A regularMin of 0 disables overtime.
            val otMinAdd = if (regularMin > 0) maxOf(0, minOf(m, nw - regularMin)) else 0L
            // The base pay below already covers OT minutes at 1×, so this adds only the premium:
            // otX100 150 gives extra 50. Values under 100 are raised to 100, so the premium is
            // never negative.
            val otPayAdd = payOf(otMinAdd, rate, typeMult, maxOf(100, otX100) - 100)
            tShifts++; if (!off(s)) tWork++
            tMin += m; otMin += otMinAdd
            pay += payOf(m, rate, typeMult) + otPayAdd; otPay += otPayAdd
            // Worked minutes with no rate still count in tMin but earn nothing; they are reported
            // here.
            if (m > 0 && rate == 0L) unpaid += m
        }
        return PayTotals(tMin, tShifts, tWork, pay, otMin, otPay, unpaid)
    }

    // ---------------------------------------------------- title / Google Cal

    /** A multiplier's signed percent, blank for standard (100) or absent. */
    fun multText(x: Long?): String {
        // Zero is treated as standard like 100. For example, 125 → "+25%", 80 → "−20%".
        if (x == null || x == 0L || x == 100L) return ""
        val p = x - 100
        return (if (p > 0) "+" else "−") + Math.abs(p) + "%"
    }

    /** First whitespace-delimited name token, "" when blank. */
    fun firstName(n: String?): String =
        (n ?: "").trim().split(Regex("\\s+")).firstOrNull() ?: ""

    /**
     * Calendar event title composed from the chosen mode. Parts are joined with
     * " · ": "person" → First · Shift (code); "workplace" → Workplace · Shift;
     * "both" → First · Shift · Workplace; "shift" → Shift. Unknown modes fall
     * back to "person". OFF days, and codes equal to the shift name, drop the
     * code suffix.
     */
    fun eventTitle(mode: String?, person: String, shift: String, code: String, off: Boolean, workplace: String): String {
        val showCode = code.isNotEmpty() && !off && code.lowercase() != shift.lowercase()
        val labelP = shift + if (showCode) " ($code)" else ""
        val first = firstName(person)
        val wp = workplace.trim()
        val m = if (mode != null && mode in TITLE_MODES) mode else "person"
        val parts = when (m) {
            "workplace" -> listOf(wp, labelP)
            "shift" -> listOf(labelP)
            "both" -> listOf(first, labelP, wp)
            else -> listOf(first, labelP)         // "person"
        }
        // Empty parts are dropped so a blank name or workplace leaves no stray separator.
        return parts.filter { it.isNotEmpty() }.joinToString(" · ")
    }

    /** Accepted event title modes; anything else falls back to "person". */
    val TITLE_MODES = listOf("person", "workplace", "both", "shift")

    /** Google Calendar event template link. Times 24h ("09:00"); an end ≤ start
     *  is an overnight that ends the next day. Appends the optional time zone,
     *  description and location when given. */
    fun googleLink(title: String, date: String, start: String, end: String, tz: String?,
                   details: String = "", location: String = ""): String {
        // This matches minutes(): equal times span a full day ending next day.
        val endDate = if (mins(end) <= mins(start)) addDays(date, 1) else date
        // Produces yyyyMMddTHHmmss with no zone suffix, so the times are read in ctz when given.
        fun loc(d: String, t: String) = d.replace("-", "") + "T" + t.replace(":", "") + "00"
        fun enc(s: String) = java.net.URLEncoder.encode(s, "UTF-8")
        val parts = mutableListOf(
            "action=TEMPLATE", "text=" + enc(title),
            "dates=" + enc(loc(date, start) + "/" + loc(endDate, end)))
        if (tz != null && tz.isNotEmpty()) parts += "ctz=" + enc(tz)
        if (details.isNotEmpty()) parts += "details=" + enc(details)
        if (location.isNotEmpty()) parts += "location=" + enc(location)
        return "https://calendar.google.com/calendar/render?" + parts.joinToString("&")
    }

    /** True when the hex colour needs a dark ink for legibility (bright pick). */
    fun darkInk(hex: String?): Boolean {
        // An invalid colour falls back to the palette grey.
        val h = if (hex != null && isColor(hex)) hex else "#B0BAD9"
        val n = h.substring(1).toInt(16)
        val r = (n shr 16) and 255
        val g = (n shr 8) and 255
        val b = n and 255
        // Weighted luma on a 0–255 scale. For #FFD32A: 76.2 + 123.9 + 4.8 = 204.9 > 140, so dark
        // ink.
        return 0.299 * r + 0.587 * g + 0.114 * b > 140
    }

    // ----------------------------------------------------- locale-aware dates
    // Dates are written in the reader's order: some locales put the month
    // first, others the day first. The order is read off the locale's MEDIUM
    // date format, so there is no hard-coded country list.

    private val loc: Locale get() = UsDate.LOCALE

    /** True when the locale writes dates day-first ("22 Nov") rather than
     *  month-first ("Nov 22") — read off the MEDIUM format of a sample date. */
    fun dayFirst(l: Locale = loc): Boolean {
        // Day 22 in November 2000 cannot be mistaken for the month (11) or appear inside the year.
        val p = java.time.format.DateTimeFormatter
            .ofLocalizedDate(java.time.format.FormatStyle.MEDIUM)
            .withLocale(l).format(LocalDate.of(2000, 11, 22))
        val letter = p.indexOfFirst { it.isLetter() }
        val dayToken = p.indexOf("22")
        // Day-first when "22" precedes the first letter, or when the format has no letters and
        // contains "22".
        return dayToken >= 0 && (letter < 0 || dayToken < letter)
    }

    /** Date as a compact label in the reader's order: "22 Nov" / "Nov 22". No
     *  year. */
    fun fmtShort(s: String, l: Locale = loc): String {
        val d = LocalDate.parse(s)
        val mon = d.month.getDisplayName(TextStyle.SHORT, l)
        return if (dayFirst(l)) "${d.dayOfMonth} $mon" else "$mon ${d.dayOfMonth}"
    }

    /** "22 Nov 2026" / "Nov 22, 2026". */
    fun dayYear(s: String, l: Locale = loc): String =
        "${fmtShort(s, l)}${if (dayFirst(l)) " " else ", "}${s.take(4)}"

    /** "Saturday, 22 Nov" / "Saturday, Nov 22". */
    fun dayLong(s: String, l: Locale = loc): String =
        "${LocalDate.parse(s).dayOfWeek.getDisplayName(TextStyle.FULL, l)}, ${fmtShort(s, l)}"

    /** "Sat 22 Nov" / "Sat, Nov 22". */
    fun dayShort(s: String, l: Locale = loc): String {
        val d = LocalDate.parse(s)
        val mon = d.month.getDisplayName(TextStyle.SHORT, l)
        val dow = d.dayOfWeek.getDisplayName(TextStyle.SHORT, l)
        return if (dayFirst(l)) "$dow ${d.dayOfMonth} $mon" else "$dow, $mon ${d.dayOfMonth}"
    }

    /** Month heading for a "YYYY-MM-DD" date, "November 2026" — "Month Year" in
     *  every language, so only the month name is locale-derived. */
    fun monthLabel(s: String, l: Locale = loc): String {
        val d = LocalDate.parse(s)
        // The standalone form gives the nominative month name in languages that inflect months.
        val name = d.month.getDisplayName(TextStyle.FULL_STANDALONE, l)
            .replaceFirstChar { it.titlecase(l) }
        return "$name ${d.year}"
    }

    /** A multiplier shown as a coefficient, "1.5×" — the value the pay math uses
     *  directly (150 → ×1.5), NOT a delta. */
    fun xText(x100: Long): String = (if (x100 % 100 == 0L) "${x100 / 100}" else "${x100 / 100.0}") + "×"

    // ---------------------------------------------------------- period nav
    // Timezone-free period navigation (month arithmetic on LocalDate).

    /** First day ("YYYY-MM-01") of the month of a "YYYY-MM-DD" [anchor] stepped
     *  [n] months. */
    fun shiftMonth(anchor: String, n: Int): String =
        LocalDate.parse("${anchor.take(7)}-01").plusMonths(n.toLong()).toString()

    /** Visible (loadFrom, loadTo) date window for a view anchored at [anchor].
     *  MONTH → the FULL 42-day grid (Mon [monthGrid.first] → Sun
     *  [monthGrid.last]); WEEK → the ISO week containing the anchor; anything
     *  else → 21 days from the anchor. */
    fun viewRange(view: String, anchor: String): Pair<String, String> = when (view) {
        "month" -> monthGrid(anchor.take(7)).let { it.first() to it.last() }
        "week" -> monday(anchor).let { it to addDays(it, 6) }
        else -> anchor to addDays(anchor, 20)
    }
}
