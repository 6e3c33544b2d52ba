package com.obbetro.app.ui

import com.obbetro.shared.WhenParser
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.ZoneId

/** The pickers that open from the reminder set bar. Its logic. */
object ReminderPickers {

    /** Quick picks on the snooze sheet: `key` then `label`, and the absolute time they mean. */
    data class SzPick(val key: String, val label: String, val at: LocalDateTime)

    /**
     * The picks on the snooze sheet, computed from the current instant. "Later Today" shows
     * only before 6pm: three hours out, rounded up to the next whole hour. "Tomorrow Morning"
     * is 8am tomorrow. "This Weekend" is Saturday at 8am, omitted on Sat and Sun.
     * "Next Week" is next Monday at 8am, and never lands on today.
     */
    fun snoozePicks(now: LocalDateTime): List<SzPick> {
        val out = mutableListOf<SzPick>()
        if (now.hour < 18) {
            var t = now.plusHours(3)
            if (t.minute != 0 || t.second != 0 || t.nano != 0) {
                // Example: 14:20 plus 3 hours is 17:20, which becomes 18:00. Exactly 15:00:00
                // stays 18:00.
                t = t.withMinute(0).withSecond(0).withNano(0).plusHours(1)  // round up to the next whole hour
            }
            out.add(SzPick("later", "Later Today", t))
        }
        // 8am on the day N days from today.
        fun atEight(daysAhead: Long): LocalDateTime =
            now.toLocalDate().plusDays(daysAhead).atTime(8, 0)
        out.add(SzPick("tomorrow", "Tomorrow Morning", atEight(1)))
        val dow = now.dayOfWeek.value % 7  // Java Monday=1..Sunday=7 becomes Sunday=0..Saturday=6
        /**
         * Days to Saturday. Example: Wednesday (3) gives 3.
         */
        if (dow != 0 && dow != 6) out.add(SzPick("weekend", "This Weekend", atEight((6 - dow).toLong())))
        /**
         * Days to the coming Monday. Sunday (0) gives 1 and Saturday (6) gives 2. Monday gives 0,
         * which becomes 7 so today is never offered.
         */
        val toMon = (8 - dow) % 7
        out.add(SzPick("nextweek", "Next Week", atEight((if (toMon == 0) 7 else toMon).toLong())))
        return out
    }

    /** Local HH:MM, formatted by WhenParser.fmtTime. */
    private fun formatTime(t: LocalDateTime): String = WhenParser.fmtTime(String.format("%02d:%02d", t.hour, t.minute))

    private val WEEKDAYS = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
    private val MONTHS = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

    /** "Today <time>" / "Tomorrow <time>" / "Thu <time>" / "Thu, Jul 23, <time>". */
    fun snoozeWhen(t: LocalDateTime, now: LocalDateTime): String {
        // Fractional days, so the window is measured in elapsed time rather than calendar days. A
        // time up to a day in the past still gets the short form.
        val a = Duration.between(now, t).toMillis() / 86_400_000.0  // days away (fractional)
        return if (a > -1 && a < 6) {
            val dayLabel = when {
                t.toLocalDate() == now.toLocalDate() -> "Today"
                t.toLocalDate() == now.toLocalDate().plusDays(1) -> "Tomorrow"
                else -> WEEKDAYS[t.dayOfWeek.value - 1]
            }
            "$dayLabel ${formatTime(t)}"
        } else {
            val month = MONTHS[t.monthValue - 1]
            "${WEEKDAYS[t.dayOfWeek.value - 1]}, $month ${t.dayOfMonth}, ${formatTime(t)}"
        }
    }

    /**
     * Quick picks for a custom reminder: Later Today (6pm, only before that time), Tomorrow
     * Morning (9am tomorrow), Next Week (9am next Monday). Unlike snooze these go to 9am, and
     * there is no 3-hour-later pick.
     */
    fun remindPicks(now: LocalDateTime): List<SzPick> {
        val out = mutableListOf<SzPick>()
        val sixPm = now.toLocalDate().atTime(18, 0)
        // Strictly after, so at 18:00 or later there is no Later Today pick.
        if (sixPm > now) out.add(SzPick("later", "Later Today", sixPm))
        out.add(SzPick("tomorrow", "Tomorrow Morning", now.toLocalDate().plusDays(1).atTime(9, 0)))
        val dow = now.dayOfWeek.value % 7  // Sunday=0..Saturday=6
        val toMon = (8 - dow) % 7
        out.add(SzPick("nextweek", "Next Week", now.toLocalDate().plusDays((if (toMon == 0) 7 else toMon).toLong()).atTime(9, 0)))
        return out
    }

    /** Minutes to a short phrase: "15 minutes" / "1 hour" / "2 hours". */
    fun snoozeWords(m: Int): String = if (m < 60) "$m minutes" else if (m == 60) "1 hour" else "${m / 60} hours"

    /**
     * How a reminder time reads: "Thu <time>" if it is under 6 days away, else
     * "Thu, Jul 23, <time>".
     */
    fun remindWhen(t: LocalDateTime, now: LocalDateTime): String {
        val ms = Duration.between(now, t).toMillis()
        // Past times are negative, so they always take the short form.
        return if (ms < 6 * 86_400_000L)
            "${WEEKDAYS[t.dayOfWeek.value - 1]} ${formatTime(t)}"
        else "${WEEKDAYS[t.dayOfWeek.value - 1]}, ${MONTHS[t.monthValue - 1]} ${t.dayOfMonth}, ${formatTime(t)}"
    }

    const val BLANK = "Type the task first"
    const val EST_BAD = "Estimated time: 1 to 1440 minutes"
    const val PAST = "That time has already passed today"
    const val STEPS_FULL = "50 steps is the most"
    const val STEPS_MAX = 50
    const val STEP_MAX = 200
    const val TASK_MAX = 200
    const val UNIT_MAX = 20

    val SNOOZE_LENGTHS: List<Pair<Int, String>> = listOf(15 to "15 Min", 30 to "30 Min", 60 to "1 Hr", 120 to "2 Hr")

    /** A date as "Mon, Jul 6", given a "yyyy-MM-dd..." string. Else the raw string. */
    fun fmtDay(iso: String?): String = try {
        // take(10) drops any time part after the date. A null or bad value falls back to the raw
        // string, or "" for null.
        val d = LocalDate.parse((iso ?: "").take(10))
        "${WEEKDAYS[d.dayOfWeek.value - 1]}, ${MONTHS[d.monthValue - 1]} ${d.dayOfMonth}"
    } catch (e: Exception) {
        iso ?: ""
    }

    /** The label for the pin toggle: "Always Buy" wording when grocery, else "Pin" / "Unpin". */
    fun pinLabel(grocery: Boolean, on: Boolean): String =
        if (grocery) { if (on) "Stop Always Buy" else "Always Buy" }
        else { if (on) "Unpin" else "Pin" }

    /** The toast after sending an item to lists: "Sent to 1 list" or "Sent to N lists". */
    fun sentMsg(n: Int): String = "Sent to $n list" + (if (n > 1) "s" else "")

    /**
     * The question to ask when unsaved changes would be left behind by completing or
     * uncompleting a task: "Your changes to "X" aren't saved. Mark it not done/complete anyway?"
     */
    fun doneAsk(text: String, checked: Boolean): String =
        "Your changes to \"$text\" aren't saved. " + (if (checked) "Mark it not done" else "Mark it complete") + " anyway?"

    /** A section header's name plus its date: "Stand-up · Mon, Jul 6", or just the name. */
    fun secName(s: Map<String, Any?>): String {
        val name = s["name"]
        // A stored "null" string is treated like a missing date.
        val date = s["date"]?.toString()?.takeIf { it.isNotEmpty() && it != "null" }
        return "${name}${if (date != null) " · ${fmtDay(date)}" else ""}"
    }

    /** True when "HH:MM" on today's `date` has already passed. */
    fun pastToday(date: String, time: String, now: LocalDateTime): Boolean {
        // Only today's date is checked. Any other date, a blank time or an unparseable time gives
        // false.
        if (time.isEmpty() || date != now.toLocalDate().toString()) return false
        return try { LocalDateTime.parse("${date}T${time}") < now } catch (e: Exception) { false }
    }

    /**
     * The next dates a repeating task would land on (the strip's "Next:" line): the first
     * `count` occurrences on or after `from`, never before the start date.
     */
    fun nextDates(r: RepeatRules.Rep, start: LocalDate, from: LocalDate, count: Int = 3): List<LocalDate> {
        // Only monthly and yearly rules give a Next line.
        if (r.type != "monthly" && r.type != "yearly") return emptyList()
        val min = if (from > start) from else start
        var y = min.year; var m = min.monthValue
        val out = mutableListOf<LocalDate>()
        var guard = 0
        // Caps the scan at 1300 months (about 108 years), so a rule that never matches a month
        // still ends, maybe with fewer than count dates.
        while (out.size < count && guard++ < 1300) {
            if (inMonth(r, start, y, m)) {
                val day = dayInMonth(r, y, m)
                val d = LocalDate.of(y, m, day)
                // The first month scanned can hold an occurrence before min, which is skipped.
                if (!d.isBefore(min)) out.add(d)
            }
            m++; if (m > 12) { m = 1; y++ }
        }
        return out
    }

    private fun dayInMonth(rep: RepeatRules.Rep, year: Int, month: Int): Int {
        val last = YearMonth.of(year, month).lengthOfMonth()
        if (rep.type == "monthly" && rep.byWeekday) {  // e.g. 1st Tuesday, or last Friday (nth 0)
            fun dow(day: Int) = LocalDate.of(year, month, day).dayOfWeek.value % 7  // 0 = Sunday
            return if (rep.nth == 0) {
                // Last matching weekday, counting back from the month's end. Example: 31 days, the
                // 31st is a Wednesday (3), Friday (5) wanted: 31 - (3-5+7)%7 = 31 - 5 = 26.
                last - ((dow(last) - rep.weekday + 7) % 7)
            } else {
                // Nth weekday, with rep.weekday on the same Sunday=0 scale. Example: the 1st is a
                // Thursday (4), 2nd Tuesday (2) wanted: 1 + (2-4+7)%7 + 7 = 13.
                1 + ((rep.weekday - dow(1) + 7) % 7) + (rep.nth - 1) * 7
            }
        }
        val want = if (rep.type == "yearly") rep.yday else rep.mday
        // Zero means the last day, and larger days clamp. Example: 31 in February 2025 gives the
        // 28th.
        return if (want == 0) last else minOf(want, last)
    }

    private fun inMonth(rep: RepeatRules.Rep, date: LocalDate, year: Int, month: Int): Boolean {
        if (rep.type == "yearly") return month == rep.ymonth
        // Months since the start month. Example: start Jan 2024, checking Apr 2024 gives 3, which
        // matches every 3 months.
        val i = (year * 12 + month - 1) - (date.year * 12 + date.monthValue - 1)
        // A months value of zero or less counts as every month.
        val gap = rep.months.coerceAtLeast(1)
        return i >= 0 && i % gap == 0
    }

    /** How the next occurrences read: "Next: Mon, Jul 6 · Thu, Aug 6", with ", 2027" added to dates outside today's year. */
    fun nextLine(dates: List<LocalDate>, today: LocalDate): String =
        "Next: " + dates.joinToString(" · ") { d ->
            "${WEEKDAYS[d.dayOfWeek.value - 1]}, ${MONTHS[d.monthValue - 1]} ${d.dayOfMonth}" +
                (if (d.year != today.year) ", ${d.year}" else "")
        }

    /** ISO instant from a local date-time, the shape a reminder time is stored in. */
    fun toIso(t: LocalDateTime): String = t.atZone(ZoneId.systemDefault()).toInstant().toString()

    /** Parse a stored reminder time back to local date-time; null if blank or unparseable. */
    fun fromIso(s: String?): LocalDateTime? = runCatching {
        // A null s throws inside runCatching, so it yields null like any parse failure.
        Instant.parse(s!!).atZone(ZoneId.systemDefault()).toLocalDateTime()
    }.getOrNull()
}
