/*
 * Holds countdown rules without any UI state: a fixed catalog of kinds and presets, date math that
 * turns a countdown map into its next occurrence, and text builders for lists, timers and save
 * bodies. Countdowns are loosely typed maps keyed by server field names such as kind, on_date,
 * since_date, at_time, tz, yearly and created_at. Dates travel as yyyy-MM-dd strings and instants
 * as epoch milliseconds. next computes a Next, onDay rewrites it when today is the event's day,
 * and info and age derive the per-kind text that sorted, short, big and leftText combine. On the
 * save path, error validates input, clean shapes the dates to the kind and body builds the request
 * map, with times resolved in the event's tz or UTC when that is absent or unreadable.
 */
package com.obbetro.app.ui

import com.obbetro.shared.J
import com.obbetro.shared.long
import com.obbetro.shared.s
import com.obbetro.shared.truthy
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Locale

/** The pure countdown rules. */
@Suppress("LargeClass")
object CdRules {

    const val PATH = "/api/countdowns"
    const val DEFAULT_EMOJI = "🎉"
    /**
     * Names are measured after error collapses whitespace and trims them, and longer ones are
     * rejected rather than cut.
     */
    const val NAME_MAX = 80
    const val HOURGLASS = "⏳"

    /**
     * Limits for the detail fields; extra truncates trimmed text to these lengths instead of
     * rejecting it.
     */
    const val WHO_MAX = 120
    const val PLACE_MAX = 300
    const val NOTE_MAX = 1000

    /**
     * The two colon-wrapped codes are not emoji themselves: emText shows them as a car emoji and
     * CAR_LABEL gives their labels.
     */
    val EMOJI = listOf(":my:", ":ct:", "🎂", "🎄", "✈️", "🎉", "🏖️", "⚽", "🎓", "💍", "🎆", "🏠")
    val CAR_LABEL = mapOf(":my:" to "Tesla Model Y", ":ct:" to "Tesla Cybertruck")
    /**
     * A null value gives an empty string, and any value other than the two codes is returned
     * unchanged.
     */
    fun emText(x: String?) = if (x == ":my:" || x == ":ct:") "🚗" else (x ?: "")
    /**
     * Allowed reminder offsets in minutes, with 1440 being one day; extra drops any other value,
     * and remindText and remindLabel give an empty string for it.
     */
    val REMINDS = listOf(15, 60, 1440)
    fun remindText(m: Int?) = when (m) { 15 -> "15 min before"; 60 -> "1 hour before"; 1440 -> "1 day before"; else -> "" }

    /**
     * Adds an "s" unless n is exactly 1, so 0 gives "0 years" and 1 gives "1 year".
     */
    private fun plural(n: Int, w: String) = "$n $w${if (n == 1) "" else "s"}"

    /**
     * Result of age: n is the count the display line is about (the anniversary reached today or
     * next, or the one on a fixed on_date), years is the count already completed, today marks the
     * anniversary day and since is the start date.
     */
    data class Age(val kind: String, val n: Int, val today: Boolean, val years: Int, val since: String, val name: String = "")
    /**
     * Labels and placeholders for the who and place inputs; only kinds that carry a Details get
     * fields from extra and a line from detailLine.
     */
    data class Details(val who: String, val whoPh: String, val place: String, val placePh: String)
    data class Preset(val key: String, val label: String, val emoji: String)
    /**
     * One countdown kind. yearly is "default" or "never", and clean forces yearly off for "never".
     * what is worded into error messages, time makes at_time required, and the line, today and now
     * lambdas turn an Age into text, where now may hold a {date} placeholder for fill.
     */
    data class Kind(
        val key: String,
        val label: String,
        /** "since" = counts years since a fixed date; "on" = counts to a date. */
        val date: String,
        val dateLabel: String,
        val what: String,
        val yearly: String,
        val emoji: String,
        val ph: String,
        val icon: String,
        val accent: Long,
        val accentDay: Long,
        val gentle: Boolean = false,
        val presets: List<Preset> = emptyList(),
        val line: ((Age) -> String)? = null,
        val today: ((Age) -> String)? = null,
        val now: ((Age) -> String)? = null,
        val onToday: String? = null,
        val time: Boolean = false,
        val details: Details? = null,
    ) {
        /**
         * Kinds with this flag use since_date and age; the rest count to on_date through next.
         */
        val since get() = date == "since"
    }

    /**
     * Every key here has a branch in holidayDay, which clean and holidayNext depend on when they
     * force its result with !!.
     */
    val HOLIDAYS = listOf(
        Preset("christmas", "Christmas", "🎄"),
        Preset("thanksgiving", "Thanksgiving", "🦃"),
        Preset("newyear", "New Year’s", "🎆"),
        Preset("easter", "Easter", "🐣"),
        Preset("halloween", "Halloween", "🎃"),
        Preset("july4", "4th of July", "🎇"),
        Preset("mothers", "Mother’s Day", "💐"),
        Preset("fathers", "Father’s Day", "👔"),
    )
    /**
     * School presets have no computed day, so clean keeps the picked on_date for them.
     */
    val SCHOOL = listOf(
        Preset("first", "First Day", "🎒"),
        Preset("last", "Last Day", "🎉"),
        Preset("spring", "Spring Break", "🌴"),
    )

    /**
     * The first five kinds count from a start date and supply text lambdas. The others count to a
     * date, and info adds special text only for graduation, baby, the onToday kinds and the timed
     * kinds.
     */
    val KINDS: List<Kind> = listOf(
        Kind(
            "birthday", "Birthday", "since", "Birthdate", "birthdate", "default",
            "🎂", "Birthday",
            "M4 21h16M5 21v-7h14v7M5 17.5c2.3 1.4 4.7 1.4 7 0s4.7-1.4 7 0M12 14v-3.5M12 7.8c-1.1-.9-1.1-2.2 0-3.6 1.1 1.4 1.1 2.7 0 3.6Z",
            0xFFFF7AB6, 0xFFB4235A,
            line = { "Turns ${it.n}" },
            today = { "Turns ${it.n} today" },
            now = { "Now ${it.years}" },
        ),
        Kind(
            "anniversary", "Anniversary", "since", "Wedding date", "wedding date", "default",
            "💍", "Our wedding",
            "M4 15a5 5 0 1 0 10 0a5 5 0 1 0-10 0M10 15a5 5 0 1 0 10 0a5 5 0 1 0-10 0M9.5 6.5l1.2-2h2.6l1.2 2L12 9Z",
            0xFFFF6B81, 0xFFB42341,
            line = { "${ordinal(it.n)} anniversary" },
            today = { "${ordinal(it.n)} anniversary today" },
            now = {
                val head = if (it.years < 1) "Married less than a year"
                else "Married ${plural(it.years, "year")}"
                "$head since {date}"
            },
        ),
        Kind(
            "work", "Work Anniversary", "since", "Start date", "start date", "default",
            "💼", "Company name",
            "M3 8h18v11H3ZM8.5 8V5h7v3M3 13h18M10.5 12v2.5h3V12",
            0xFF5CC8FF, 0xFF0B63A3,
            line = {
                if (it.name.isNotEmpty()) "${plural(it.n, "year")} at ${it.name}"
                else plural(it.n, "year")
            },
            today = { "${ordinal(it.n)} work anniversary today" },
            now = { "Started {date}" },
        ),
        Kind(
            "milestone", "Milestone", "since", "Start date", "start date", "default",
            "🏆", "In the house",
            "M3 20l6-9 4 5 3-4 5 8ZM12 13V4M12 4h5.5l-1.6 2 1.6 2H12",
            0xFFFFC24B, 0xFF9A5B00,
            line = { plural(it.n, "year") },
            today = { "${plural(it.n, "year")} today" },
            now = {
                val head = if (it.years < 1) "Less than a year" else plural(it.years, "year")
                "$head since {date}"
            },
        ),
        Kind(
            "memory", "In Memory", "since", "Date", "date", "default",
            "🕊️", "Grandpa",
            "M9 21h6M10 21V11h4v10M12 11V8.6M12 3.5c-1.3 1.5-1.3 2.9 0 3.9 1.3-1 1.3-2.4 0-3.9Z",
            0xFFAEB8D6, 0xFF56658F,
            gentle = true,
            line = { plural(it.n, "year") },
            today = { "${plural(it.n, "year")} ago today" },
            now = {
                val head = if (it.years < 1) "since {date}"
                else "${plural(it.years, "year")} since {date}"
                "Remembering · $head"
            },
        ),
        Kind(
            "holiday", "Holiday", "on", "Date", "date", "default",
            "🎁", "Diwali",
            "M3 9h18v4H3ZM5 13v8h14v-8M12 9v12M12 9C10 5 6 5 6 7.5S9 9 12 9ZM12 9c2-4 6-4 6-1.5S15 9 12 9Z",
            0xFFFF7F57, 0xFFB23C12,
            presets = HOLIDAYS,
        ),
        Kind(
            "school", "School", "on", "Date", "date", "default",
            "🎒", "First day of 3rd grade",
            "M3 5.5c2.7-1.2 6-1.2 9 .7 3-1.9 6.3-1.9 9-.7V19c-2.7-1.2-6-1.2-9 .7-3-1.9-6.3-1.9-9-.7ZM12 6.2v13.5",
            0xFF8FA2FF, 0xFF3F3CC0,
            presets = SCHOOL,
        ),
        Kind(
            "graduation", "Graduation", "on", "Graduation date", "graduation date", "never",
            "🎓", "High school graduation",
            "M2 9.5 12 5l10 4.5L12 14ZM6 11.5V16c3.3 2.6 8.7 2.6 12 0v-4.5M22 9.5V15",
            0xFFC29BFF, 0xFF6A2FC8,
        ),
        Kind(
            "baby", "Baby Due Date", "on", "Due date", "due date", "never",
            "🍼", "Our baby",
            "M11 4a7 7 0 0 0-7 7h7ZM4 11h16l-1.6 4.4a2.5 2.5 0 0 1-2.3 1.6H7.9a2.5 2.5 0 0 1-2.3-1.6ZM20 11l1.5-4M7.5 20.5a1.5 1.5 0 1 0 .01 0M16.5 20.5a1.5 1.5 0 1 0 .01 0",
            0xFF6FE0CF, 0xFF0D6E66,
        ),
        Kind(
            "event", "Event", "on", "Date", "date", "never",
            "🎟️", "Concert",
            "M3 7h18v3a2 2 0 0 0 0 4v3H3v-3a2 2 0 0 0 0-4ZM14.5 7v2M14.5 11v2M14.5 15v2",
            0xFF3FE0F5, 0xFF0B6E85,
        ),
        Kind(
            "trip", "Trip", "on", "Leaving on", "date", "never",
            "✈️", "Disney World",
            "M5 8h14v12H5ZM9 8V5h6v3M9 8v12M15 8v12",
            0xFF5BE08C, 0xFF16773A,
        ),
        Kind(
            "project", "Project", "on", "Finish by", "finish date", "never",
            "🛠️", "Backyard concrete",
            "M9 3.5h6v3H9ZM7 5H5v16h14V5h-2M8.5 13.5l2.5 2.5 4.5-5",
            0xFFFFB86B, 0xFFA0520B,
            onToday = "Finish by today",
        ),
        Kind(
            "move", "Moving", "on", "Moving day", "moving day", "never",
            "🚚", "New house",
            "M2 6h11v10H2ZM13 9h4.5l3.5 4v3h-8M6 18.5a1.5 1.5 0 1 0 .01 0M17 18.5a1.5 1.5 0 1 0 .01 0",
            0xFF7FD4FF, 0xFF0B5E8A,
            onToday = "Moving day today",
        ),
        Kind(
            "appointment", "Appointment", "on", "Date", "date", "never",
            "📋", "Dentist",
            "M11 19H3V5h14v5M3 9.5h14M7 3v4M13 3v4M17 12.5a4.5 4.5 0 1 0 0 9a4.5 4.5 0 1 0 0-9M17 14.8V17l1.5 1",
            0xFF93C5FD, 0xFF1D4ED8,
            onToday = "Appointment today",
            time = true,
            details = Details("With", "Dr. Lee", "Place", "Main Street Dental"),
        ),
        Kind(
            "meeting", "Meeting", "on", "Date", "date", "never",
            "👥", "Team check-in",
            "M9 11a3 3 0 1 0 0-6a3 3 0 1 0 0 6M3 20c0-3.3 2.7-6 6-6s6 2.7 6 6M16 11a2.5 2.5 0 1 0 0-5M17.5 14.2c2 .6 3.5 2.6 3.5 5.8",
            0xFFF0ABFC, 0xFFA21CAF,
            onToday = "Meeting today",
            time = true,
            details = Details("With Whom", "Names", "Place or Link", "Office or meeting link"),
        ),
    )

    /**
     * Matches by equality with the key, so null, a non-String or any unknown value gives null.
     */
    fun kindOf(k: Any?) = KINDS.firstOrNull { it.key == k }
    /**
     * Only finds a preset listed under that kind, so a holiday key passed with kind school gives
     * null.
     */
    fun presetOf(kind: Any?, p: Any?) = kindOf(kind)?.presets?.firstOrNull { it.key == p }

    /** Whether this endpoint knows countdown kinds. */
    fun kindsOn(resp: Map<String, Any?>?, rows: List<Map<String, Any?>>?): Boolean =
        if (resp == null || !resp.containsKey("kinds")) rows?.any { "kind" in it } == true else true

    /**
     * Computes Gregorian Easter Sunday using only integer division and remainders; for y = 2024
     * the steps give h = 4, l = 5 and m = 0, so month = 123 / 31 = 3 and day = 123 % 31 + 1 = 31.
     */
    fun easter(y: Int): String {
        val a = y % 19; val b = y / 100; val c = y % 100
        val d = b / 4; val e = b % 4
        val f = (b + 8) / 25
        val g = (b - f + 1) / 3
        val h = (19 * a + b - d - g + 15) % 30
        val i = c / 4; val k = c % 4
        val l = (32 + 2 * e + 2 * i - h - k) % 7
        val m = (a + 11 * h + 22 * l) / 451
        val month = (h + l - 7 * m + 114) / 31
        val day = (h + l - 7 * m + 114) % 31 + 1
        return "%04d-%02d-%02d".format(y, month, day)
    }

    /**
     * Returns the date of the k-th weekday wd of month m as yyyy-MM-dd; the day is not checked
     * against the month length, and holidayDay passes k of 2, 3 and 4.
     */
    fun nthWeekday(y: Int, m: Int, wd: Int, k: Int): String {
        // java.time numbers Monday 1 through Sunday 7, so taking the value modulo 7 makes Sunday
        // 0, which matches wd (0 = Sunday, 4 = Thursday).
        val firstWd = LocalDate.of(y, m, 1).dayOfWeek.value % 7 // 0 = Sun
        // Days from the 1st to the first wd of the month; for a month starting on Saturday (6)
        // with wd 4 this is 5, and k = 4 then gives day 1 + 5 + 21 = 27.
        val offset = (wd - firstWd + 7) % 7
        return "%04d-%02d-%02d".format(y, m, 1 + offset + (k - 1) * 7)
    }

    /**
     * Mother's Day is the second Sunday of May, Father's Day the third Sunday of June and
     * Thanksgiving the fourth Thursday of November; any other key gives null.
     */
    fun holidayDay(key: String?, y: Int): String? = when (key) {
        "newyear" -> "%04d-01-01".format(y)
        "mothers" -> nthWeekday(y, 5, 0, 2)
        "easter" -> easter(y)
        "july4" -> "%04d-07-04".format(y)
        "halloween" -> "%04d-10-31".format(y)
        "thanksgiving" -> nthWeekday(y, 11, 4, 4)
        "christmas" -> "%04d-12-25".format(y)
        "fathers" -> nthWeekday(y, 6, 0, 3)
        else -> null
    }

    /**
     * Gives the day of a yearly event in year y. Holidays with a known preset are recomputed for
     * each year, since their dates move, and everything else keeps on_date's month and day through
     * dayIn.
     */
    fun dayFor(ev: Map<String, Any?>, y: Int): String {
        if (ev["kind"] == "holiday") holidayDay(s(ev["preset"]), y)?.let { return it }
        return dayIn(ev["on_date"].toString(), y)
    }

    /** Weeks along for a due date, 0..42. */
    fun weeksAlong(left: Long): Int = minOf(42L, maxOf(0L, Math.floorDiv(280L - left, 7L))).toInt()

    fun ordinal(n: Int): String {
        val r100 = n % 100
        val r10 = n % 10
        // 11, 12 and 13 take "th" despite their last digit, so 112 gives "112th" while 22 gives
        // "22nd".
        val s = if (r100 in 11..13) "th" else when (r10) {
            1 -> "st"
            2 -> "nd"
            3 -> "rd"
            else -> "th"
        }
        return "$n$s"
    }

    // Fills in the given tz when the event has none.
    private fun withTz(ev: Map<String, Any?>, tz: String?): Map<String, Any?> =
        if (ev["tz"] == null && tz != null) LinkedHashMap(ev).also { it["tz"] = tz } else ev

    // --- Date engine ---

    fun age(ev: Map<String, Any?>?, now: Long): Age? {
        // Only "since" kinds with a valid since_date have an age; everything else returns null.
        val kind = kindOf(ev?.get("kind")) ?: return null
        if (!kind.since) return null
        val since = s(ev!!["since_date"]) ?: return null
        if (!validDate(since)) return null
        val anchorTz = s(ev["tz"])
        // Today is judged in the event's own tz, or UTC when absent, so the anniversary flips at
        // local midnight.
        val ts = todayIn(anchorTz ?: "UTC", now)
        val tYear = ts.take(4).toInt()
        val sYear = since.take(4).toInt()
        // The year check keeps the start day itself from counting as an anniversary, and dayIn
        // turns a Feb 29 start into Feb 28 in non-leap years.
        val onAnniv = tYear > sYear && dayIn(since, tYear) == ts
        // Off the anniversary day, the count comes from the next yearly occurrence of the start
        // date. A copy with kind cleared (so dayFor takes no holiday path), on_date set to since
        // and yearly on is passed to next, whose year is that of the next anniversary after now. A
        // start in 1990 with the next occurrence in 2025 gives sinceMs 35 and years 34.
        val sinceMs = if (onAnniv) tYear - sYear else
            next(LinkedHashMap(ev).also { it["kind"] = null; it["on_date"] = since; it["yearly"] = true }, now).year - sYear
        // years counts completed anniversaries and is floored at 0, so it reads 0 before the first
        // anniversary.
        val years = if (onAnniv) sinceMs else maxOf(0, sinceMs - 1)
        val onDate = s(ev["on_date"])
        // The trimmed name feeds the work kind's line, giving the year count followed by "at" and
        // the name.
        val name = ev["name"]?.toString()?.trim() ?: ""
        // A one-off save (yearly off) whose on_date falls in a later year than the start, as clean
        // and onceOn produce, counts to that on_date's anniversary instead, with today true only
        // on that exact day.
        @Suppress("ComplexCondition")
        if (!truthy(ev["yearly"]) && onDate != null && validDate(onDate) && onDate.take(4).toInt() > sYear) {
            return Age(kind.key, onDate.take(4).toInt() - sYear, onDate == ts, years, since, name)
        }
        return Age(kind.key, sinceMs, onAnniv, years, since, name)
    }

    /**
     * Picks the kind's today text on the anniversary day and its line text otherwise; kinds
     * without those lambdas give an empty string.
     */
    fun ageText(a: Age?): String {
        if (a == null) return ""
        val k = kindOf(a.kind) ?: return ""
        return (if (a.today) k.today else k.line)?.invoke(a).orEmpty()
    }

    /**
     * The now text may still contain {date}; nowText and hint fill it in from the start date.
     */
    fun ageNow(a: Age?): String {
        if (a == null) return ""
        return kindOf(a.kind)?.now?.invoke(a).orEmpty()
    }

    /** "{date}" -> the long date. */
    fun sinceText(d: String, locale: Locale = UsDate.LOCALE): String = UsDate.long(d)

    /**
     * Leaves s untouched when the date is missing or invalid, or when s has no {date}.
     */
    fun fill(s: String, date: String?, locale: Locale = UsDate.LOCALE): String {
        return if (date == null || !s.contains("{date}") || !validDate(date)) s
        else s.replace("{date}", sinceText(date, locale))
    }

    fun nowText(a: Age?, locale: Locale = UsDate.LOCALE): String = fill(ageNow(a), a?.since, locale)

    /**
     * "since" kinds defer to age. One-off dates must equal today in the event tz. Yearly ones
     * match from their start year on, through dayFor, so holidays land on that year's computed
     * day.
     */
    fun isDay(ev: Map<String, Any?>, now: Long): Boolean {
        val kind = kindOf(ev["kind"]) ?: return false
        if (kind.since) {
            val a0 = age(ev, now)
            return a0 != null && a0.today
        }
        val date = s(ev["on_date"])
        if (date == null || !validDate(date)) return false
        val tz = s(ev["tz"])
        val ts = todayIn(tz ?: "UTC", now)
        if (!truthy(ev["yearly"])) return date == ts
        val tY = ts.take(4).toInt()
        // A yearly event whose on_date year is still ahead is not on its day yet, even if the
        // month and day match.
        return tY >= date.take(4).toInt() && dayFor(ev, tY) == ts
    }

    /**
     * Per-event display summary: line is the short descriptive text, now the longer current-state
     * text, and a is the Age for "since" kinds.
     */
    data class Info(val kind: String, val line: String, val now: String, val today: Boolean, val gentle: Boolean, val a: Age?)

    /**
     * Returns null for a null map or an unknown kind. Otherwise it starts from a blank Info whose
     * today comes from isDay, layers kind-specific text on top, and returns as soon as a kind's
     * case is settled.
     */
    fun info(ev0: Map<String, Any?>?, now: Long, tz: String? = null): Info? {
        ev0 ?: return null
        val kind = kindOf(ev0["kind"]) ?: return null
        /**
         * tz is only filled in when the event has none, so an event's own zone takes precedence
         * over the caller's.
         */
        val m = withTz(ev0, tz)
        val day = isDay(m, now)
        val base = Info(kind.key, "", "", day, kind.gentle, null)

        if (kind.since) {
            val a = age(m, now) ?: return base
            // Here today comes from the Age, which for a one-off anniversary save is true only on
            // its on_date.
            return base.copy(line = ageText(a), now = ageNow(a), today = a.today, a = a)
        }

        val on = s(m["on_date"]) ?: return base
        if (!validDate(on)) return base
        /**
         * Graduation shows only the class year and no countdown text.
         */
        if (kind.key == "graduation") return base.copy(line = "Class of ${on.take(4)}")

        if (kind.key == "baby") {
            if (base.today) return base.copy(line = "Due today", now = "Due today")
            // Weeks along assumes a 280-day term: with 140 days left weeksAlong gives 140 / 7 =
            // 20, clamped to 0..42. A past due date falls through to the generic handling below.
            val n = next(m, now)
            if (!n.past) {
                // days is a calendar-day count in the event tz, so 1 reads "Due tomorrow" even
                // with fewer than 24 hours left.
                val days = daysLeft(n, s(m["tz"]) ?: "UTC", now)
                return base.copy(
                    line = "${plural(weeksAlong(days), "week")} along",
                    now = if (days == 1L) "Due tomorrow" else "Due in $days days",
                )
            }
        }

        /**
         * onToday kinds swap the line for their fixed text on the day; other kinds keep their
         * empty line.
         */
        var out = if (base.today && kind.onToday != null) base.copy(line = kind.onToday) else base
        val at = s(m["at_time"])
        /**
         * Timed kinds with an at_time switch to "Done" once now reaches that wall-clock time in
         * the event tz, and they keep the onToday text until then.
         */
        if (out.today && kind.time && at.isNullOrEmpty().not()) {
            val at2 = s(m["tz"])
            val done = now >= utcAt(on, at, at2 ?: "UTC")
            if (done) out = out.copy(line = "Done", now = "Done")
        }
        return out
    }

    /**
     * Flip a date pick on its own day to read as today, not a countdown in
     * days-left time.
     */
    fun onDay(ev: Map<String, Any?>, n: Next, tz: String?, now: Long): Next {
        // On the event's day the Next moves to today with pct 1 and past false, so an event whose
        // time has passed stays upcoming until local midnight; at becomes today's at_time, or
        // midnight without one.
        val m = withTz(ev, tz)
        if (isDay(m, now)) {
            val tz2 = s(m["tz"])
            val ts = todayIn(tz2 ?: "UTC", now)
            return n.copy(at = utcAt(ts, s(m["at_time"]).orEmpty().ifEmpty { null }, tz2 ?: "UTC"), day = ts, past = false, pct = 1.0, today = true)
        }
        return n
    }

    // --- Date math ---

    fun validDate(s: String?): Boolean {
        if (s == null || !DATE_RE.matches(s)) return false
        val p = s.split("-").map { it.toInt() }
        // Years outside 1900..2200 are refused, and LocalDate.of then rejects days that do not
        // exist, such as Feb 30.
        if (p[0] !in 1900..2200) return false
        return runCatching { LocalDate.of(p[0], p[1], p[2]) }.isSuccess
    }

    /**
     * Accepts HH:mm from 00:00 to 23:59; single-digit hours and seconds are rejected.
     */
    fun validTime(s: String?): Boolean = s != null && TIME_RE.matches(s)

    /**
     * Gregorian leap years: 2000 is a leap year, 1900 is not.
     */
    fun leap(y: Int): Boolean = y % 4 == 0 && y % 100 != 0 || y % 400 == 0

    /**
     * Carries the month and day into the given year and turns Feb 29 into Feb 28 in non-leap
     * years; onDate must be yyyy-MM-dd, since split and toInt throw otherwise.
     */
    fun dayIn(onDate: String, year: Int): String {
        val p = onDate.split("-").map { it.toInt() }
        val m = p[1]; val d = p[2]
        val dd = if (m == 2 && d == 29 && !leap(year)) 28 else d
        return "%04d-%02d-%02d".format(year, m, dd)
    }

    /**
     * Null or unknown zone IDs fall back to UTC instead of throwing.
     */
    fun zone(tz: String?): ZoneId = runCatching { ZoneId.of(tz ?: "UTC") }.getOrDefault(ZoneOffset.UTC)

    /**
     * Converts a wall-clock day and time in the zone to epoch millis, with a missing time meaning
     * midnight. Times in a DST gap or overlap resolve by java.time's usual ZonedDateTime rules,
     * and an unparseable day or time throws.
     */
    fun utcAt(day: String, time: String?, tz: String?): Long {
        val d = LocalDate.parse(day)
        val t = LocalTime.parse(time ?: "00:00")
        return d.atTime(t).atZone(zone(tz)).toInstant().toEpochMilli()
    }

    /**
     * Returns an ISO yyyy-MM-dd string; callers compare these as strings, which works because
     * fixed-width ISO dates sort the same as the dates they name.
     */
    fun todayIn(tz: String?, now: Long): String =
        Instant.ofEpochMilli(now).atZone(zone(tz)).toLocalDate().toString()

    /**
     * Parse the server created_at (space-separated or ISO). A missing or
     * unreadable one gives [now].
     */
    fun createdMs(v: Any?, now: Long): Long {
        // A space-separated server timestamp becomes ISO with a T and a Z, so it is read as UTC.
        // An ISO one without a Z, a "+" or a "-" after the T also gets a Z, and any parse failure
        // returns now.
        if (v == null) return now
        var s = v.toString()
        return runCatching {
            if ("T" in s) {
                if (!(s.endsWith("Z") || "+" in s || s.lastIndexOf('-') > s.indexOf('T'))) s += "Z"
            } else {
                s = s.replace(' ', 'T') + "Z"
            }
            Instant.parse(s).toEpochMilli()
        }.getOrElse { now }
    }

    /**
     * One day in milliseconds; it is the "within a day" threshold for timers and the floor for the
     * progress start in next.
     */
    private const val DAY = 86_400_000L

    /** Next occurrence; a yearly one rolls on from the on_date year. */
    @Suppress("ComplexCondition")
    fun next(ev: Map<String, Any?>, now: Long): Next {
        // A missing tz means UTC and an empty at_time means midnight, matching utcAt.
        val tz = s(ev["tz"]) ?: "UTC"
        val at = s(ev["at_time"]).orEmpty().ifEmpty { null }
        val on = ev["on_date"].toString()
        // created_at anchors the start of the progress fraction; a missing or bad value counts as
        // now.
        val cm = createdMs(ev["created_at"], now)
        val yearly = truthy(ev["yearly"])

        // One-off: the target is on_date at at_time. Progress starts at the earlier of creation
        // and one day before, and maxOf keeps the span above zero. Created 10 days before with now
        // 5 days before gives pct 0.5.
        if (!yearly) {
            val t = utcAt(on, at, tz)
            val from = minOf(cm, t - DAY)
            return Next(t, on, t <= now, false, from, clamp((now - from).toDouble() / maxOf(1L, t - from)))
        }

        // Yearly: the search starts from the later of the start year and last year and steps a
        // year at a time until the occurrence is strictly after now, so a yearly Next is never
        // past.
        val base = on.take(4).toInt()
        val today = todayIn(tz, now)
        var y = maxOf(base, today.take(4).toInt() - 1)
        var t = utcAt(dayFor(ev, y), at, tz)
        while (t <= now) { y += 1; t = utcAt(dayFor(ev, y), at, tz) }
        // Once the event has rolled past its first year, progress spans from the previous
        // occurrence, so pct is the fraction of the year gone; in the first year it starts like a
        // one-off.
        val rolled = y > base
        val from = if (rolled) utcAt(dayFor(ev, y - 1), at, tz) else minOf(cm, t - DAY)
        return Next(t, dayFor(ev, y), false, rolled, from, clamp((now - from).toDouble() / maxOf(1L, t - from)), year = y)
    }

    /**
     * Keeps pct within 0..1, for example when now is before creation or after the target.
     */
    private fun clamp(x: Double): Double = when {
        x < 0.0 -> 0.0
        x > 1.0 -> 1.0
        else -> x
    }

    /**
     * A sorted entry: n is the Next already adjusted by onDay, and a and i come from info.
     */
    data class Row(val ev: Map<String, Any?>, val n: Next, val a: Age? = null, val i: Info? = null)

    /** Splits into upcoming (soonest first) and done (latest first). */
    fun sorted(list: List<Map<String, Any?>>, now: Long): Pair<List<Row>, List<Row>> {
        /**
         * info and onDay run without a caller tz here, so each event uses its own tz or UTC.
         */
        val rows = list.map {
            val i = info(it, now)
            Row(it, onDay(it, next(it, now), null, now), i?.a, i)
        }
        /**
         * Ties on time break by created_at and then by name, both compared as strings.
         */
        val up = rows.filter { !it.n.past }.sortedWith(
            compareBy<Row> { it.n.at }.thenBy { it.ev["created_at"].toString() }.thenBy { it.ev["name"].toString() }
        )
        /**
         * Only past one-offs land here; yearly events and events on their day are never past, so
         * they stay in the upcoming list.
         */
        val done = rows.filter { it.n.past }.sortedByDescending { it.n.at }
        return up to done
    }

    // --- Display text ---

    fun daysLeft(n: Next, tz: String?, now: Long): Long =
        ChronoUnit.DAYS.between(LocalDate.parse(todayIn(tz, now)), LocalDate.parse(n.day))

    /**
     * Days are calendar days in tz, while the minute view uses the exact millis remaining until
     * at.
     */
    fun leftText(ev: Map<String, Any?>, n: Next, tz: String?, now: Long): String {
        if (n.past) return "Done"
        val diff = n.at - now
        val at = s(ev["at_time"])
        // Within a day of a timed event, the text switches to hours and minutes. The time rounds
        // to the nearest minute and never shows below 1 m.
        if (!at.isNullOrEmpty() && diff < DAY) {
            // With 61.5 minutes left this rounds to 62 and reads "in 1 h 2 m"; with 20 seconds
            // left it rounds to 0 and is raised to 1.
            val total = maxOf(1L, Math.round(diff / 60000.0))
            val hrs = total / 60
            val mins = total % 60
            return if (hrs > 0) "in $hrs h $mins m" else "in $mins m"
        }
        val d = daysLeft(n, tz, now)
        return when {
            d <= 0 -> "Today"
            d == 1L -> "Tomorrow"
            else -> "in $d days"
        }
    }

    /** (number, unit) for the big timer, singularized. */
    fun big(ev: Map<String, Any?>, n: Next, tz: String?, now: Long): Pair<String, String> {
        // On the event's day onDay has set today, so the timer reads "Today" even after the time
        // has passed.
        if (n.today) return "Today" to ""
        if (n.past) return "Done" to ""
        val diff = n.at - now
        val at = s(ev["at_time"])
        if (!at.isNullOrEmpty() && diff < DAY) {
            // Rounds up, unlike leftText's nearest minute, so 61 minutes 10 seconds reads "1h 2m"
            // here but "in 1 h 1 m" there.
            val total = maxOf(1L, kotlin.math.ceil(diff / 60000.0).toLong())
            val hrs = total / 60
            val mins = total % 60
            return "${if (hrs > 0) "${hrs}h " else ""}${mins}m" to "left"
        }
        val days = daysLeft(n, tz, now)
        if (days <= 0) return "Today" to ""
        return days.toString() to (if (days == 1L) "day" else "days")
    }

    /**
     * On the event's day a non-empty info line is shown alone. Otherwise the timer comes first and
     * any line follows after " · ", as in "12 days · Turns 30", and minute timers drop their
     * "left" unit.
     */
    fun short(ev: Map<String, Any?>, n0: Next, tz: String?, now: Long): String {
        val i = info(ev, now, tz)
        val n = onDay(ev, n0, tz, now)
        if (i != null && i.today && i.line.isNotEmpty()) return i.line
        val (num, unit) = big(ev, n, tz, now)
        val timer = if (unit.isEmpty() || unit == "left") num else "$num $unit"
        return if (i != null && i.line.isNotEmpty()) "$timer · ${i.line}" else timer
    }

    /**
     * The year is left out for yearly events and for dates in the current year, where the current
     * year is read in the system default zone rather than the event tz; a valid at_time is
     * appended after " · ".
     */
    fun fdate(ev: Map<String, Any?>, n: Next, now: Long, locale: Locale = UsDate.LOCALE, h24: Boolean = false): String {
        val d = LocalDate.parse(n.day)
        val cur = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).year
        val yearly = truthy(ev["yearly"])
        var s = if (yearly || d.year == cur) UsDate.wday(n.day) else UsDate.wdayYear(n.day)
        val at = s(ev["at_time"])
        if (at != null && validTime(at)) s += " · ${UsDate.time(at, h24)}"
        return s
    }

    /** Who it's shared to, in text. */
    fun shareText(ev: Map<String, Any?>): String = when (ev["share"]) {
        "me" -> "Just Me"
        "list" -> s(ev["list_name"]) ?: "A list"
        else -> "The Family"
    }

    /** Who added it. Own events read "You", else the name. */
    fun who(ev: Map<String, Any?>): String = when {
        truthy(ev["mine"]) -> "You"
        else -> s(ev["added_by"]).orEmpty()
    }

    /** The shared scheduling line: wday · time · Every year · who it's shared with · added by. */
    fun line(ev: Map<String, Any?>, n: Next, now: Long, locale: Locale = UsDate.LOCALE, h24: Boolean = false): String {
        // Parts without a value are dropped; the date and shareText always contribute.
        val yearly = if (truthy(ev["yearly"])) "Every year" else null
        val by = who(ev).takeIf { it.isNotEmpty() }
        return listOf(fdate(ev, n, now, locale, h24), yearly, shareText(ev), by?.let { "Added by $it" })
            .filterNotNull().joinToString(" · ")
    }

    /**
     * Checks run in order and the first failure's message is returned, with null meaning the input
     * passes; unknown or missing kinds skip the kind-specific checks.
     */
    fun error(name: String, onDate: String?, atTime: String?, kind: String? = null, since: String? = null, today: String? = null): String? {
        val clean = name.replace(Regex("\\s+"), " ").trim()
        if (clean.isEmpty()) return "Type a name for the countdown"
        if (clean.length > NAME_MAX) return "Keep the name under $NAME_MAX characters"
        if (onDate.isNullOrBlank()) return "Pick a date first"
        if (!validDate(onDate)) return "Pick a valid date"
        if (!atTime.isNullOrEmpty() && !validTime(atTime)) return "Pick a valid time"
        val k = kindOf(kind) ?: return null
        if (k.time && atTime.isNullOrEmpty()) return "Pick a time"
        if (k.since) {
            // Without a valid today, the cutoff is the UTC date one day ahead of the system clock,
            // so a start dated tomorrow in UTC still passes.
            val end = today?.takeIf { validDate(it) }
                ?: Instant.ofEpochMilli(System.currentTimeMillis() + 86_400_000).atZone(ZoneOffset.UTC).toLocalDate().toString()
            if (since == null || !validDate(since)) return "Pick a valid ${k.what} (with the year, 1900 or later)"
            // This is a plain string comparison, valid because both values are fixed-width
            // yyyy-MM-dd dates.
            if (since > end) return "The ${k.what} can't be in the future"
        }
        return null
    }

    /**
     * The date fields of a save after clean; kind, since and preset are null for unknown kinds.
     */
    data class Clean(val onDate: String, val yearly: Boolean, val kind: String?, val since: String?, val preset: String?)

    /** Shape a save to its kind. */
    fun clean(onDate: String, yearly: Boolean, kind: String?, since: String?, preset: String?, today: String? = null): Clean {
        /**
         * Unknown kinds keep the given date and yearly flag and drop kind, since and preset.
         */
        val k = kindOf(kind) ?: return Clean(onDate, yearly, null, null, null)
        val yearly0 = if (k.yearly == "never") false else yearly
        if (k.since) {
            val s = since ?: onDate
            val t = today?.takeIf { validDate(it) } ?: LocalDate.now(ZoneOffset.UTC).toString()
            // since falls back to onDate. A one-off save gets its on_date moved by onceOn to a
            // single anniversary, while a yearly one stores the start date itself as on_date; the
            // returned since is the caller's value, which may be null.
            return Clean(if (!yearly0 && validDate(s)) onceOn(s, onDate, t) else s, yearly0, k.key, since, null)
        }
        val p = presetOf(k.key, preset)?.key
        /**
         * A holiday with a preset that belongs to it is re-dated to that holiday in onDate's year.
         */
        val day = if (k.key == "holiday" && p != null) holidayDay(p, onDate.take(4).toInt())!! else onDate
        return Clean(day, yearly0, k.key, null, p)
    }

    /**
     * Keeps prev when it is already an anniversary of since in a later year. Otherwise it picks
     * the first anniversary on or after today and after the start year: a start on May 10, 2000
     * with today June 1, 2024 gives 2025-05-10.
     */
    fun onceOn(since: String, prev: String?, today: String): String {
        val sY = since.take(4).toInt()
        if (prev != null && validDate(prev) && prev.take(4).toInt() > sY && dayIn(since, prev.take(4).toInt()) == prev) return prev
        val tY = today.take(4).toInt()
        var y = maxOf(sY + 1, tY)
        if (dayIn(since, y) < today) y += 1
        return dayIn(since, y)
    }

    // --- Details ---

    fun remindLabel(m: Int): String = when (m) {
        15 -> "15 Min Before"
        60 -> "1 Hour Before"
        1440 -> "1 Day Before"
        else -> ""
    }

    /**
     * Only kinds with details get a line. Empty parts are skipped, reminder minutes outside
     * REMINDS add nothing, and null comes back when nothing is left.
     */
    fun detailLine(ev: Map<String, Any?>): String? {
        val k = kindOf(ev["kind"]) ?: return null
        if (k.details == null) return null
        val who = s(ev["who"])?.takeIf { it.isNotBlank() }?.let { "With $it" }
        val place = s(ev["place"])?.takeIf { it.isNotBlank() }
        val remind = remindText(long(ev["remind_min"])?.toInt()).takeIf { it.isNotEmpty() }?.let { "Reminder $it" }
        return listOf(who, place, remind).filterNotNull().joinToString(" · ").takeIf { it.isNotEmpty() }
    }

    data class Extra(val who: String?, val place: String?, val note: String?, val remindMin: Int?)

    /**
     * Trims each text, drops blank values and truncates to the field limit; unknown kinds and
     * kinds without details clear all four fields, and remindMin survives only when listed in
     * REMINDS.
     */
    fun extra(kind: String?, who: String?, place: String?, note: String?, remindMin: Int?): Extra {
        val k = kindOf(kind) ?: return Extra(null, null, null, null)
        if (k.details == null) return Extra(null, null, null, null)
        fun text(v: String?, max: Int) = v?.trim()?.takeIf { it.isNotEmpty() }?.take(max)
        return Extra(text(who, WHO_MAX), text(place, PLACE_MAX), text(note, NOTE_MAX), remindMin?.takeIf { it in REMINDS })
    }

    /** Whether the kind repeats yearly by default. */
    fun yearlyDefault(k: Kind?): Boolean = k?.yearly == "default"

    /**
     * Subtitle for the repeat toggle; any chosen kind gets the one-off wording.
     */
    fun repeatSub(k: Kind?): String =
        if (k == null) "Birthdays, holidays: rolls on to next year" else "Turn off for a one-off: counts to the next one only"

    // --- Wiring ---

    fun body(
        name: String,
        onDate: String,
        atTime: String?,
        emoji: String,
        yearly: Boolean,
        share: String,
        clientId: String? = null,
        kind: String? = null,
        since: String? = null,
        kinds: Boolean = false,
        preset: String? = null,
        today: String? = null,
        who: String? = null,
        place: String? = null,
        note: String? = null,
        remindMin: Int? = null,
    ): Map<String, Any?> {
        // share is a mode optionally followed by ":" and a list id, so "list:12" gives mode "list"
        // and list_id 12; a missing or non-numeric id becomes null.
        val parts = share.split(":")
        val mode = parts[0]
        val listId = parts.getOrNull(1)?.toLongOrNull()
        // The kind only reaches clean when the endpoint knows kinds; otherwise the dates pass
        // through unchanged and the kind-specific keys below are left out of the body.
        val c = clean(onDate, yearly, if (kinds) kind else null, since, preset, today)
        // The name is whitespace-collapsed the same way error checks it, and an empty at_time is
        // sent as null.
        val m = J.obj(
            "name" to name.replace(Regex("\\s+"), " ").trim(),
            "on_date" to c.onDate,
            "at_time" to atTime.orEmpty().ifEmpty { null },
            "emoji" to emoji,
            "yearly" to c.yearly,
            "share" to mode,
            "list_id" to listId,
        )
        if (clientId != null) m["client_id"] = clientId
        if (kinds) {
            m["kind"] = c.kind
            m["since_date"] = c.since
            m["preset"] = c.preset
        }
        // Detail fields are always written for a kinds-aware save, so kinds without details send
        // explicit nulls.
        if (kinds) {
            val e = extra(c.kind, who, place, note, remindMin)
            m["who"] = e.who
            m["place"] = e.place
            m["note"] = e.note
            m["remind_min"] = e.remindMin
        }
        return m
    }

    /**
     * Returns this year's holiday unless it has already passed, and on the holiday itself it
     * returns today; an unknown preset makes !! throw.
     */
    fun holidayNext(preset: String, today: String): String {
        val y = today.take(4).toInt()
        val day = holidayDay(preset, y)!!
        return if (day < today) holidayDay(preset, y + 1)!! else day
    }

    /**
     * Gives preview text for a date being entered. A "since" kind builds a yearly event from the
     * start date and shows its line with the filled now text, a holiday preset shows its next
     * date, and other kinds show info's line and now text for a one-off on that date.
     */
    fun hint(kind: String, since: String, date: String, preset: String, name: String, tz: String, now: Long, locale: Locale = UsDate.LOCALE): String {
        val k = kindOf(kind) ?: return ""
        val ts = todayIn(tz, now)
        if (k.since) {
            // Start dates that are invalid or after today in tz give no hint.
            if (!(validDate(since) && since <= ts)) return ""
            val i = info(J.obj("kind" to kind, "since_date" to since, "on_date" to since, "yearly" to true, "name" to name, "tz" to tz), now) ?: return ""
            return if (i.line.isEmpty()) "" else "${i.line} · ${fill(i.now, since, locale)}"
        }
        if (kind == "holiday" && preset.isNotEmpty()) return "Next: ${sinceText(holidayNext(preset, ts), locale)}"
        if (!validDate(date)) return ""
        val i = info(J.obj("kind" to kind, "on_date" to date, "yearly" to false, "tz" to tz), now) ?: return ""
        return listOf(i.line, i.now).filter { it.isNotEmpty() }.joinToString(" · ")
    }

    /**
     * Builds the same "mode:id" form that body splits: a list with an id becomes "list:<id>", any
     * other share value passes through, and a missing one reads "family".
     */
    fun shareKey(ev: Map<String, Any?>): String =
        if (ev["share"] == "list" && ev["list_id"] != null) "list:${long(ev["list_id"])}"
        else (s(ev["share"]) ?: "family")

    /**
     * md is MM-dd and is compared as a string with today's month-day. An earlier month-day goes to
     * next year and the same day stays this year, so from 06-15, "03-01" gives next year.
     */
    fun nextMd(md: String, today: LocalDate): String {
        val tmd = "%02d-%02d".format(today.monthValue, today.dayOfMonth)
        return "${if (md < tmd) today.year + 1 else today.year}-$md"
    }

    /** The next occurrence of an event. */
    data class Next(val at: Long, val day: String, val past: Boolean, val rolled: Boolean, val from: Long, val pct: Double, val today: Boolean = false, val year: Int = 0)

    /** The soonest upcoming event less than a day away, with the millis left. */
    fun zeroIn(list: List<Map<String, Any?>>, now: Long): Pair<Map<String, Any?>, Long>? {
        /**
         * Uses the same onDay-adjusted upcoming rows as sorted.
         */
        val (up, _) = sorted(list, now)
        val first = up.filter { it.n.at > now }.minByOrNull { it.n.at } ?: return null
        val tt = first.n.at - now
        /**
         * onDay keeps same-day events in up even after their time, so their tt can be zero or
         * less. Those are skipped when picking, and the range check drops anything a day or more
         * away.
         */
        return if (tt in 1 until DAY) first.ev to tt else null
    }

    /** The save-success line, in one format across the app. */
    fun savedText(ev: Map<String, Any?>, now: Long): String {
        // Uses the event's own tz for both info and the timer; " to go" is appended whenever the
        // short text contains "day", as in "12 days to go".
        val left = short(ev, next(ev, now), s(ev["tz"]), now)
        return "Countdown saved · $left${if (left.contains("day")) " to go" else ""}"
    }

    /**
     * These regexes check only the shape; validDate then checks the year range and that the day
     * exists.
     */
    private val DATE_RE = Regex("""^\d{4}-\d{2}-\d{2}$""")
    private val TIME_RE = Regex("""^([01]\d|2[0-3]):[0-5]\d$""")
}
