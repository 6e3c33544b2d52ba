package com.obbetro.app.ui

import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.abs

object DatePickRules {

    /** What kind of date this is picks the sensible defaults. */
    enum class Kind { DUE, BIRTH, PAST, ANY }

    /** A picker state: month, day, year and the step being picked. */
    data class St(val m: Int, val d: Int, val y: Int, val step: Step = Step.M) {
        /**
         * The day is clamped here because pickMonth can leave a 29 on February in a non-leap year,
         * so St(2, 29, 2023) reads as Feb 28, 2023 instead of throwing.
         */
        val value: LocalDate get() = LocalDate.of(y, m, minOf(d, dim(y, m)))
        /** The month on show. */
        val month: YearMonth get() = YearMonth.of(y, m)
        /** The month before or after; the day is kept (and clamped by [value]). */
        fun prev(): St = month.minusMonths(1).let { copy(y = it.year, m = it.monthValue) }
        fun next(): St = month.plusMonths(1).let { copy(y = it.year, m = it.monthValue) }
        /** Selects [day], showing its month. */
        fun select(day: LocalDate): St = copy(y = day.year, m = day.monthValue, d = day.dayOfMonth)
    }

    /** Which part of the date is being picked. */
    enum class Step { M, D, Y }

    /* ----- calendar math ----- */

    /** Days in a month, leap aware. Any month other than Feb, Apr, Jun, Sep, Nov counts 31. */
    fun dim(y: Int, m: Int): Int = when (m) {
        2 -> if (isLeap(y)) 29 else 28
        4, 6, 9, 11 -> 30
        else -> 31
    }

    /** Longest a month can ever be; Feb counts 29 so a Feb 29 survives. */
    fun maxDays(m: Int): Int = if (m == 2) 29 else dim(2001, m)

    /**
     * && binds tighter than ||, so 1900 is not leap and 2000 is.
     */
    fun isLeap(y: Int): Boolean = y % 4 == 0 && y % 100 != 0 || y % 400 == 0

    /** Sunday = 0 .. Saturday = 6, the calendar grid convention. */
    fun firstWeekday(y: Int, m: Int): Int = LocalDate.of(y, m, 1).dayOfWeek.value % 7

    /**
     * Counting from the 1st means a day past the month end rolls forward instead of throwing: Feb
     * 30, 2023 names the weekday of Mar 2.
     */
    fun wdayName(y: Int, m: Int, d: Int): String =
        LocalDate.of(y, m, 1).plusDays((d - 1).toLong()).dayOfWeek.getDisplayName(TextStyle.FULL, Locale.US)

    val MON = listOf("January", "February", "March", "April", "May", "June",
        "July", "August", "September", "October", "November", "December")
    val MS = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
    val WD = listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")

    /** A picked day as the sheet title shows it ("Jul 17, 2026"); blank for none. */
    fun pretty(d: LocalDate?): String = UsDate.pretty(d?.toString())

    /** Parse a yyyy-MM-dd string, null when blank or malformed. */
    fun parse(s: String?): LocalDate? {
        val t = s?.trim() ?: return null
        // Anything after the first 10 characters is ignored, so "2024-05-01T09:30" parses as May
        // 1.
        if (t.length < 10) return null
        return runCatching { LocalDate.parse(t.take(10)) }.getOrNull()
    }

    /** Parses a year/month value: "yyyy-MM" (or a full date), null when not a month. */
    fun parseMonth(s: String?): LocalDate? {
        val t = s?.trim() ?: return null
        if (t.matches(Regex("\\d{4}-\\d{2}"))) {
            // An impossible month such as "2024-13" fails to parse and yields null.
            return runCatching { LocalDate.parse("$t-01") }.getOrNull()
        }
        return parse(t)   // falls back to a full date value
    }

    /* ----- rules ----- */

    /** Sensible lower bound per kind. */
    fun defaultMin(kind: Kind, today: LocalDate): LocalDate = when (kind) {
        Kind.DUE -> today.minusYears(5).withDayOfYear(1)
        Kind.BIRTH, Kind.PAST, Kind.ANY -> LocalDate.of(1900, 1, 1)
    }

    /** Sensible upper bound per kind. */
    fun defaultMax(kind: Kind, today: LocalDate): LocalDate = when (kind) {
        Kind.DUE -> today.plusYears(10).withMonth(12).withDayOfMonth(31)
        Kind.BIRTH -> today               // you cannot be born in the future
        Kind.PAST -> today
        Kind.ANY -> today.plusYears(30).withMonth(12).withDayOfMonth(31)
    }

    /** Where the sheet opens. Prefers the current value, then the passed open
     *  date, then today (30 years back for a birth date), always clamped into range. */
    fun start(cur: String?, kind: Kind, today: LocalDate, lo: LocalDate, hi: LocalDate,
              openOn: String? = null): LocalDate {
        val fallback = when (kind) {
            Kind.BIRTH -> today.minusYears(30)
            else -> today
        }
        // A blank or malformed cur falls through to openOn, then to the fallback.
        val v = parse(cur) ?: parse(openOn) ?: fallback
        return clamp(v, lo, hi)
    }

    /** Forces a date into [lo, hi]. */
    fun clamp(d: LocalDate, lo: LocalDate, hi: LocalDate): LocalDate = when {
        d < lo -> lo
        d > hi -> hi
        else -> d
    }

    /** Widens a window so every given existing date is still pickable. */
    fun widen(lo: LocalDate, hi: LocalDate, vararg have: String?): Pair<LocalDate, LocalDate> {
        var lo2 = lo
        var hi2 = hi
        for (s in have) {
            val d = parse(s) ?: continue
            // The window grows to whole calendar years, so the rest of that year stays pickable
            // too.
            if (d < lo2) lo2 = d.withDayOfYear(1)
            if (d > hi2) hi2 = d.withMonth(12).withDayOfMonth(31)
        }
        return lo2 to hi2
    }

    /** Is a calendar month available anywhere in the window? Checks the whole
     *  month, not only its 1st. */
    fun monthOk(m: Int, lo: LocalDate, hi: LocalDate): Boolean {
        for (y in lo.year..hi.year) {
            val me = LocalDate.of(y, m, dim(y, m))   // this month's last day this year
            val ms = LocalDate.of(y, m, 1)            // this month's first day this year
            // This is true when the month shares at least one day with the window, even if its 1st
            // falls before lo.
            if (me >= lo && ms <= hi) return true     // month overlaps the window
        }
        return false
    }

    /** Could this day be picked within range, used to grey out day cells. */
    fun dayOk(m: Int, d: Int, lo: LocalDate, hi: LocalDate): Boolean {
        for (y in lo.year..hi.year) {
            // Years where the day does not exist are skipped, so Feb 29 passes only if some leap
            // year in the window holds it.
            if (d <= dim(y, m)) {
                val dt = LocalDate.of(y, m, d)
                if (dt >= lo && dt <= hi) return true
            }
        }
        return false
    }

    /** Is this year selectable for the given month and day. A month only pick
     *  never has a day, so it checks the whole month against the window.
     *  Otherwise it clamps the day to the month (Feb 31 in a non leap year
     *  counts as Feb 28), so a valid Feb 28 is never judged out of range. */
    fun yearOk(y: Int, m: Int, d: Int, lo: LocalDate, hi: LocalDate,
               monthOnly: Boolean = false): Boolean = if (monthOnly) {
        LocalDate.of(y, m, dim(y, m)) >= lo && LocalDate.of(y, m, 1) <= hi
    } else {
        val dt = LocalDate.of(y, m, minOf(d, dim(y, m)))
        dt >= lo && dt <= hi
    }

    /** Start a fresh state at a value. */
    fun init(v: LocalDate) = St(v.monthValue, v.dayOfMonth, v.year, Step.M)

    /** Month pick, day clamps to the longest the month can be (Feb keeps a 29). */
    fun pickMonth(s: St, m: Int, monthOnly: Boolean = false): St =
        s.copy(m = m, d = minOf(s.d, maxDays(m)),
            step = if (monthOnly) Step.Y else Step.D)

    /** Day pick. */
    fun pickDay(s: St, d: Int): St = s.copy(d = d, step = Step.Y)

    /** Year pick. Moving off a Feb 29 onto a non leap year sends back to the day, with a reason. */
    fun pickYear(s: St, y: Int, monthOnly: Boolean = false): Pair<St, String?> =
        if (!monthOnly && s.m == 2 && s.d == 29 && !isLeap(y))
            /**
             * The year is kept and the step returns to D, so the user re-picks a valid day.
             */
            s.copy(y = y, step = Step.D) to "$y has no Feb 29. Pick the day again."
        else s.copy(y = y) to null

    /** Resolves a typed year, 4 digits exact, 2 digits nearest to near.
     *  Returns the year, or null when it must be entered on the wheel. */
    fun typedYear(q: String, lo: Int, hi: Int, near: Int): Int? {
        // Non-digits are dropped and only the first four digits count, so "'24" resolves as 24.
        val digits = q.filter { it.isDigit() }.take(4)
        if (digits.length == 4) {
            val x = digits.toInt()
            return if (x in lo..hi) x else null
        }
        if (digits.length == 2) {
            val y2 = digits.toInt()
            // Picks the in-range year ending in those two digits that is closest to near. With lo
            // 1900, hi 2054 and near 2024, "30" gives 2030. On a tie the lower year wins, because
            // minByOrNull keeps the first of an ascending list. The result is null when no year in
            // range ends that way.
            return (lo..hi).filter { it % 100 == y2 }.minByOrNull { abs(it - near) }
        }
        return null
    }

    /** Year decades spanning the window, for the coarse decade grid. */
    fun decades(lo: Int, hi: Int): List<Int> {
        // lo is rounded down to its decade, so 1987..2024 gives 1980, 1990, 2000, 2010, 2020.
        val a = lo / 10 * 10
        return (a..hi step 10).toList()
    }

    /** The big date line. Month pickers show "June 2026". */
    fun big(v: LocalDate, monthOnly: Boolean = false): String =
        if (monthOnly) "${MON[v.monthValue - 1]} ${v.year}" else UsDate.wdayYear(v.toString())

    /** Smart relative line. Never shows a raw "31 days" , rolls to weeks, months,
     *  years, and phrases it as it would be read aloud. */
    fun sub(v: LocalDate, kind: Kind, today: LocalDate): String {
        if (kind == Kind.BIRTH) {
            if (v == today) return "Born today"
            // One year less when this year's birthday is still ahead.
            val age = today.year - v.year -
                if (today.monthValue < v.monthValue ||
                    (today.monthValue == v.monthValue && today.dayOfMonth < v.dayOfMonth)) 1 else 0
            // If the birthday has already come this year, the next one falls next year.
            val ty = if (today.monthValue > v.monthValue ||
                (today.monthValue == v.monthValue && today.dayOfMonth >= v.dayOfMonth)) today.year + 1 else today.year
            // Feb 29 birthdays turn Feb 28 in a year with no Feb 29.
            val turn = LocalDate.of(ty, v.monthValue, minOf(v.dayOfMonth, dim(ty, v.monthValue)))
            return "Age $age · Turns ${age + 1} on ${UsDate.wdayYear(turn.toString())}"
        }
        val days = ChronoUnit.DAYS.between(today, v)
        val a = abs(days)
        val (n, u) = when {
            // For example, 45 days rounds to 6 weeks, 60 days to 2 months (60 / 30.4 ≈ 1.97) and
            // 730 days to 2 years.
            a < 14 -> a to " days"
            a < 60 -> Math.round(a / 7.0) to " weeks"
            a < 730 -> Math.round(a / 30.4) to " months"
            else -> Math.round(a / 365.25) to " years"
        }
        val span = "$n$u"
        return when {
            // The zero and ±1 cases are checked before the span, so "1 days" is never shown.
            days == 0L -> "Today"
            days == 1L -> "Tomorrow"
            days == -1L -> "Yesterday"
            days > 0 -> "In $span"
            else -> "$span ago"
        }
    }

    /** The range read back, inclusive of both ends. */
    fun rangeLine(a: LocalDate, b: LocalDate?): String {
        if (b == null) return "Now pick the last day"
        // n counts nights and days are n + 1, so the same start and end reads "1 day · 0 nights".
        val n = ChronoUnit.DAYS.between(a, b).toInt()
        return "${n + 1} day${if (n == 0) "" else "s"} · $n night${if (n == 1) "" else "s"}"
    }

    /** The year for a range end month. Keeps y when that month ends on or after
     *  lo, else the year of lo when the month ends on or after lo there, else
     *  the year after lo. */
    fun endYear(m: Int, y: Int, lo: LocalDate): Int = when {
        // With m 3, y 2024 and lo of Jun 10, 2024, March has ended, so the result is 2025.
        LocalDate.of(y, m, dim(y, m)) >= lo -> y
        LocalDate.of(lo.year, m, dim(lo.year, m)) >= lo -> lo.year
        else -> lo.year + 1
    }

    /** Whether a concrete day exists in that year and month and lies in the window. */
    fun dayOkIn(y: Int, m: Int, d: Int, lo: LocalDate, hi: LocalDate): Boolean =
        d <= dim(y, m) && LocalDate.of(y, m, d).let { it >= lo && it <= hi }

    /** Lower bound for the range end: the start when it is later than lo. */
    fun endMin(lo: LocalDate, start: LocalDate?): LocalDate =
        if (start != null && start > lo) start else lo

    /** True when the year span is too wide to wind through a single wheel of years. */
    fun manyYears(lo: Int, hi: Int): Boolean = hi - lo > 14
}
