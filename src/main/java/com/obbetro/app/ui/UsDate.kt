package com.obbetro.app.ui

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Date/time formatting in a fixed US style: **English + Month day, Year + AM/PM**.
 *
 *  - [full]      — "Jul 17, 2026"
 *  - [long]      — "July 17, 2026"
 *  - [short]     — "Jul 17"
 *  - [wday]      — "Thu, Jul 17"
 *  - [wdayYear]  — "Thu, Jul 17, 2026"
 *  - [numeric]   — "07/17/2026"
 *  - [time]      — "8:07 PM" / "20:07" (HH:mm at the US locale; pass 24h flag)
 *
 * The locale is pinned to [LOCALE] (Locale.US) so a device set to a European
 * region can never bleed "17 Jul, 2026" or "20:07" into the UI.
 *
 * Accepts ISO `yyyy-MM-dd` (optionally with a time suffix), `HH:mm`, and epoch millis.
 */
object UsDate {

    val LOCALE: Locale = Locale.US

    private val FULL = DateTimeFormatter.ofPattern("MMM d, yyyy", LOCALE)
    private val LONG = DateTimeFormatter.ofPattern("MMMM d, yyyy", LOCALE)
    private val SHORT = DateTimeFormatter.ofPattern("MMM d", LOCALE)
    private val WDAY = DateTimeFormatter.ofPattern("EEE, MMM d", LOCALE)
    private val WDAY_Y = DateTimeFormatter.ofPattern("EEE, MMM d, yyyy", LOCALE)
    /**
     * MM/dd are zero-padded ("07/07/2026"), unlike the single "d" in the other patterns ("Jul 7").
     */
    private val NUM = DateTimeFormatter.ofPattern("MM/dd/yyyy", LOCALE)
    private val T12 = DateTimeFormatter.ofPattern("h:mm a", LOCALE)
    private val T24 = DateTimeFormatter.ofPattern("HH:mm", LOCALE)

    /** Parse a date-ish string down to a [LocalDate], or null if unparseable. */
    private fun day(iso: String?): LocalDate? {
        if (iso == null) return null
        // Trimming first keeps leading spaces from shifting the 10-character window.
        val s = iso.trim()
        if (s.length < 10) return null
        // Only the first 10 characters are parsed, so a time suffix such as "2026-07-17T20:07" is
        // dropped. An impossible date like "2026-13-40" yields null, and callers then show the raw
        // string.
        return runCatching { LocalDate.parse(s.take(10)) }.getOrNull()
    }

    /** Full: "Jul 17, 2026". Falls back to the raw string if unparseable. */
    fun full(iso: String?): String = day(iso)?.format(FULL) ?: iso.orEmpty()

    /** Long: "July 17, 2026". */
    fun long(iso: String?): String = day(iso)?.format(LONG) ?: iso.orEmpty()

    /** Short: "Jul 17". */
    fun short(iso: String?): String = day(iso)?.format(SHORT) ?: iso.orEmpty()

    /** Weekday: "Thu, Jul 17". */
    fun wday(iso: String?): String = day(iso)?.format(WDAY) ?: iso.orEmpty()

    /** Weekday + year: "Thu, Jul 17, 2026". */
    fun wdayYear(iso: String?): String = day(iso)?.format(WDAY_Y) ?: iso.orEmpty()

    /**
     * Weekday that drops the year when it equals [thisYear] and adds it
     * otherwise: "Thu, Jul 17" or "Thu, Jul 17, 2026".
     */
    fun wdaySmart(iso: String?, thisYear: Int = LocalDate.now().year): String {
        val d = day(iso) ?: return iso.orEmpty()
        // The default thisYear is read from the system clock on each call.
        return d.format(if (d.year == thisYear) WDAY else WDAY_Y)
    }

    /** Numeric: "07/17/2026". */
    fun numeric(iso: String?): String = day(iso)?.format(NUM) ?: iso.orEmpty()

    /** 12-hour time: "8:07 PM" (or 24h "20:07"). Raw string if unparseable. */
    fun time(hhmm: String?, h24: Boolean = false): String =
        hhmm?.let { runCatching { LocalTime.parse(it.take(5)).format(if (h24) T24 else T12) }.getOrNull() }
            ?: hhmm.orEmpty()

    /**
     * Pretty-print a raw `yyyy-MM-dd`, `yyyy-MM`, or already-formatted string.
     * Anything non-ISO passes through unchanged.
     */
    fun pretty(s: String?): String {
        // Null becomes "", which matches neither pattern and comes back as "".
        val v = s?.trim().orEmpty()
        return when {
            v.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) -> full(v)
            // A year-month has no day, so "-01" is appended just to make it parse. "2026-07"
            // becomes "Jul 2026". An invalid month falls back to the trimmed input.
            v.matches(Regex("\\d{4}-\\d{2}")) -> runCatching {
                LocalDate.parse("$v-01").format(DateTimeFormatter.ofPattern("MMM yyyy", LOCALE))
            }.getOrDefault(v)
            else -> s.orEmpty()
        }
    }

    /** Epoch-millis → full English date in [zone]. */
    fun fullMs(ms: Long, zone: ZoneId = ZoneId.systemDefault()): String =
        Instant.ofEpochMilli(ms).atZone(zone).toLocalDate().format(FULL)

    /** Epoch-millis → short English date in [zone]. */
    fun shortMs(ms: Long, zone: ZoneId = ZoneId.systemDefault()): String =
        Instant.ofEpochMilli(ms).atZone(zone).toLocalDate().format(SHORT)
}
