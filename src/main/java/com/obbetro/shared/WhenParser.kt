package com.obbetro.shared

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

/**
 * Finds a due date and a clock time in a typed line ("milk tomorrow", "call mom fri at 5pm",
 * "dentist 3/14 9:30am"), and formats clock times for the 12- or 24-hour setting.
 * Dates are "yyyy-MM-dd" and times "HH:mm", both local to the given time zone.
 */
object WhenParser {
    /** Clock times show as 24-hour; ClockPref sets it from the device at start. */
    @Volatile var h24: Boolean = false

    /** The date-format pattern of a clock time for the current setting. */
    val hm: String get() = if (h24) "HH:mm" else "h:mm a"

    /** A local date with its hour and minute. */
    data class Parts(val date: String, val hour: Int, val minute: Int)

    /** The line without its date and time phrases, and what they said. */
    data class Found(val text: String, val whenAt: When)

    fun nowMs(): Long = System.currentTimeMillis()

    private fun zone(tz: String): ZoneId = runCatching { ZoneId.of(tz) }.getOrDefault(ZoneId.systemDefault())

    fun localParts(tz: String, ms: Long): Parts {
        val z = Instant.ofEpochMilli(ms).atZone(zone(tz))
        return Parts(z.toLocalDate().toString(), z.hour, z.minute)
    }

    /** The instant of a local date and "HH:mm" time in [tz]. */
    fun zonedToUtc(date: String, time: String, tz: String): Long =
        LocalDateTime.of(LocalDate.parse(date.take(10)), LocalTime.parse(time.take(5)))
            .atZone(zone(tz)).toInstant().toEpochMilli()

    fun addDays(date: String, days: Int): String = LocalDate.parse(date.take(10)).plusDays(days.toLong()).toString()

    /** "17:05" as "5:05 PM", or as it is on a 24-hour clock. */
    fun fmtTime(t: String): String {
        val h = t.substringBefore(':').toIntOrNull() ?: return t
        val m = t.substringAfter(':', "00").take(2)
        if (h24) return "%02d:%s".format(h, m)
        val h12 = if (h % 12 == 0) 12 else h % 12
        return "$h12:$m " + if (h < 12) "AM" else "PM"
    }

    private const val WD = "(sun|mon|tue|wed|thu|fri|sat)(?:day|s|sday|nesday|rsday|urday|r|rs)?\\.?"
    private const val MON = "(jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec)[a-z]*\\.?"
    private val WEEK = listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun")
    private val MONTHS = listOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")
    private fun rx(s: String) = Regex("(?<![\\w/])(?:(?:on|by|due)\\s+)?$s(?![\\w/])", RegexOption.IGNORE_CASE)

    /** Date phrases, each giving the date from today and its match. */
    private val DATES: List<Pair<Regex, (LocalDate, MatchResult) -> LocalDate?>> = listOf(
        rx("day after (?:tomorrow|tmrw?)") to { d, _ -> d.plusDays(2) },
        rx("(?:today|tonight)") to { d, _ -> d },
        rx("(?:tomorrow|tmrw|tmr|tmw)") to { d, _ -> d.plusDays(1) },
        rx("next week") to { d, _ -> d.with(TemporalAdjusters.next(DayOfWeek.MONDAY)) },
        rx("in (\\d{1,3}) (day|week)s?") to { d, m ->
            val n = m.groupValues[1].toLong()
            if (m.groupValues[2].lowercase() == "week") d.plusWeeks(n) else d.plusDays(n)
        },
        rx("(\\d{4})-(\\d{2})-(\\d{2})") to { _, m ->
            runCatching { LocalDate.of(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt()) }.getOrNull()
        },
        rx("(\\d{1,2})/(\\d{1,2})(?:/(\\d{2}|\\d{4}))?") to { d, m ->
            day(d, m.groupValues[3], m.groupValues[1].toInt(), m.groupValues[2].toInt())
        },
        rx("$MON (\\d{1,2})(?:st|nd|rd|th)?(?:,? (\\d{4}))?") to { d, m ->
            day(d, m.groupValues[3], MONTHS.indexOf(m.groupValues[1].lowercase()) + 1, m.groupValues[2].toInt())
        },
        rx("(\\d{1,2})(?:st|nd|rd|th)? (?:of )?$MON(?: (\\d{4}))?") to { d, m ->
            day(d, m.groupValues[3], MONTHS.indexOf(m.groupValues[2].lowercase()) + 1, m.groupValues[1].toInt())
        },
        rx("(next |this )?$WD") to { d, m ->
            val want = DayOfWeek.of(WEEK.indexOf(m.groupValues[2].lowercase()) + 1)
            if (m.groupValues[1].trim().lowercase() == "next") d.with(TemporalAdjusters.next(want))
            else d.with(TemporalAdjusters.nextOrSame(want))
        },
    )

    /** A month and day, in the given year or else the next time it comes round. */
    private fun day(today: LocalDate, year: String, month: Int, dom: Int): LocalDate? = runCatching {
        if (year.isNotEmpty()) LocalDate.of(if (year.length == 2) 2000 + year.toInt() else year.toInt(), month, dom)
        else LocalDate.of(today.year, month, dom).let { if (it < today) it.plusYears(1) else it }
    }.getOrNull()

    private val TIMES: List<Pair<Regex, (MatchResult) -> String?>> = listOf(
        Regex("(?<![\\w:])(?:(?:at|@)\\s*)?(\\d{1,2})(?::(\\d{2}))?\\s*([ap])\\.?m?\\.?(?!\\w)", RegexOption.IGNORE_CASE) to { m ->
            val h = m.groupValues[1].toInt(); val min = m.groupValues[2].ifEmpty { "00" }.toInt()
            if (h !in 1..12 || min > 59) null
            else "%02d:%02d".format(h % 12 + if (m.groupValues[3].lowercase() == "p") 12 else 0, min)
        },
        Regex("(?<![\\w:])(?:(?:at|@)\\s*)?([01]?\\d|2[0-3]):([0-5]\\d)(?![\\w:])", RegexOption.IGNORE_CASE) to { m ->
            "%02d:%s".format(m.groupValues[1].toInt(), m.groupValues[2])
        },
        Regex("(?<!\\w)(?:at\\s+)?(noon|midnight)(?!\\w)", RegexOption.IGNORE_CASE) to { m ->
            if (m.groupValues[1].lowercase() == "noon") "12:00" else "00:00"
        },
    )

    /**
     * The first date phrase and the first clock time in [text], or null when it has neither.
     * A time with no date falls on today, or on tomorrow once that time has passed.
     */
    fun findWhen(text: String, tz: String, now: Long): Found? {
        var rest = text
        val today = Instant.ofEpochMilli(now).atZone(zone(tz)).toLocalDate()
        var date: LocalDate? = null
        for ((re, make) in DATES) {
            val m = re.find(rest) ?: continue
            date = make(today, m) ?: continue
            rest = rest.removeRange(m.range)
            break
        }
        var time: String? = null
        for ((re, make) in TIMES) {
            val m = re.find(rest) ?: continue
            time = make(m) ?: continue
            rest = rest.removeRange(m.range)
            break
        }
        if (date == null && time == null) return null
        val dated = date != null
        val day = date ?: today.let { d ->
            if (zonedToUtc(d.toString(), time!!, tz) <= now) d.plusDays(1) else d
        }
        val clean = rest.replace(Regex("\\s+"), " ").trim().trimEnd(',', '-').trim()
        return Found(clean, When(day.toString(), time, null, dated))
    }
}
