package com.obbetro.app.ui

import com.obbetro.shared.J
import com.obbetro.shared.WhenParser
import com.obbetro.shared.s
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Deterministic recurrence grammar: recognises monthly, monthly nth-weekday and
 * yearly phrases at the start or end of a text and splits them off as a rule.
 * A phrase matched here but failing validation yields no rule (never a guess).
 * Pure — unit-testable without a device.
 */
object RecurPhrases {

    /**
     * rule is the repeat map built by a phrase; rest is the text left once the phrase is cut out,
     * and is never empty.
     */
    data class Hit(val rule: Map<String, Any?>, val rest: String)

    private const val MON_RE =
        "(jan(?:uary)?|feb(?:ruary)?|mar(?:ch)?|apr(?:il)?|may|june?|july?|aug(?:ust)?|" +
            "sep(?:t(?:ember)?)?|oct(?:ober)?|nov(?:ember)?|dec(?:ember)?)"
    private const val WD_RE = "(sun|mon|tue|wed|thu|fri|sat)[a-z]*"
    private const val ORD = "(\\d{1,2})(?:st|nd|rd|th)?"
    private const val EVERY_M = "(?:every month|each month|monthly|every (\\d{1,2}) months|quarterly)"

    private val MON = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
    private val WEEKDAYS = listOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")
    /**
     * February allows 29 so a yearly rule on Feb 29 stays valid.
     */
    private val MAX_DAY = listOf(31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)

    private fun nthOf(w: String): Any? = when (w.lowercase()) {
        "1st", "first" -> 1; "2nd", "second" -> 2; "3rd", "third" -> 3; "4th", "fourth" -> 4; "last" -> "last"
        else -> null
    }
    private fun wdOf(w: String) = listOf("sun", "mon", "tue", "wed", "thu", "fri", "sat").indexOf(w.take(3).lowercase())
    /**
     * Returns 0 for an unknown month, but MON_RE only passes names whose first three letters are
     * in MON.
     */
    private fun monOf(w: String) = MON.indexOfFirst { it.lowercase() == w.take(3).lowercase() } + 1
    /**
     * Group 1 is the count in "every N months"; otherwise "quarterly" gives 3 and every other
     * wording gives 1.
     */
    private fun everyOf(m: MatchResult): Int = m.groupValues[1].takeIf { it.isNotEmpty() }?.toInt()
        ?: if (Regex("quarterly", RegexOption.IGNORE_CASE).containsMatchIn(m.value)) 3 else 1

    /** Rejects nonsense values so a matched-but-invalid phrase falls back
     * instead of saving a broken rule. */
    private fun valid(type: String, day: Any?, n: Any?, wd: Int?, month: Int?, every: Int): Boolean {
        // An interval outside 1 to 12, such as "every 18 months", yields no rule.
        if (every !in 1..12) return false
        return when (type) {
            "monthly" -> day == "last" || (day is Int && day in 1..31)
            "monthly_nth" -> (n == "last" || (n is Int && n in 1..4)) && (wd ?: -1) in 0..6
            "yearly" -> every == 1 && month != null && month in 1..12 &&
                day is Int && day in 1..MAX_DAY[month - 1]
            else -> false
        }
    }

    /** Ordered most→least specific — first valid rule wins. */
    private val PHRASES: List<Pair<String, (MatchResult) -> Map<String, Any?>?>> = listOf(
        // "every second Sunday of the month", "monthly on the last Friday"
        "(?:every|$EVERY_M(?: on)?(?: the)?) (1st|2nd|3rd|4th|first|second|third|fourth|last) $WD_RE(?: of (?:the|every) month)?" to { m: MatchResult ->
            val n = nthOf(m.groupValues[2]); val wd = wdOf(m.groupValues[3]); val e = everyOf(m)
            // "every 2 months on the first Monday" gives n=1, weekday=1, every=2; every is left
            // out when it is 1.
            if (valid("monthly_nth", null, n, wd, null, e))
                J.obj("type" to "monthly_nth", "n" to n, "weekday" to wd).also {
                    if (e > 1) it["every"] = e
                }
            else null
        },
        // monthly on the Nth / last day
        "$EVERY_M(?: on)?(?: the)? (?:$ORD|(last)(?: day)?)(?: of the month)?" to { m: MatchResult ->
            val day = if (m.groupValues[3].isNotEmpty()) "last" else m.groupValues[2].toIntOrNull()
            val e = everyOf(m)
            if (valid("monthly", day, null, null, null, e))
                J.obj("type" to "monthly", "day" to day).also { if (e > 1) it["every"] = e }
            else null
        },
        // yearly — "September 20" and "20 September"
        "(?:yearly|every year|annually|each year)(?: on)? $MON_RE $ORD" to { m: MatchResult ->
            val mo = monOf(m.groupValues[1]); val day = m.groupValues[2].toInt()
            if (valid("yearly", day, null, null, mo, 1))
                J.obj("type" to "yearly", "month" to mo, "day" to day) else null
        },
        "(?:yearly|every year|annually|each year)(?: on)?(?: the)? $ORD(?: of)? $MON_RE" to { m: MatchResult ->
            val mo = monOf(m.groupValues[2]); val day = m.groupValues[1].toInt()
            if (valid("yearly", day, null, null, mo, 1))
                J.obj("type" to "yearly", "month" to mo, "day" to day) else null
        },
    )

    private val TRIM = Regex("^[\\s,:\\-–]+|[\\s,:\\-–]+$")

    fun parsePhrase(text: String?): Hit? {
        val original = (text ?: "").trim()
        for ((src, build) in PHRASES) {
            // The start form also takes the separators after the phrase, and \b stops a match
            // inside a longer word.
            val startRes = Regex("^${src}\\b[\\s,:\\-–]*", RegexOption.IGNORE_CASE)
            // The end form needs a space or comma before the phrase and allows a closing period or
            // exclamation mark.
            val endRes = Regex("[\\s,]+(?:on |, )?${src}[.!]?$", RegexOption.IGNORE_CASE)
            for (re in listOf(startRes, endRes)) {
                val found = re.find(original) ?: continue
                // A phrase that matches but fails validation moves on to the next form instead of
                // saving a guessed rule.
                val rule = build(found) ?: continue
                val rest = TRIM.replace(
                    (original.substring(0, found.range.first) + original.substring(found.range.last + 1)), "",
                )
                // Text that is only a phrase gives no hit, because the chore would have no text
                // left.
                if (rest.isEmpty()) continue
                return Hit(rule, rest)
            }
        }
        return null
    }

    /** The chore body a parsed phrase becomes: the remaining text plus the rule
     * as "repeat", with no time and nudge 0. */
    fun body(h: Hit): Map<String, Any?> = J.obj(
        "text" to h.rest,
        "repeat" to J.obj().also {
            it.putAll(h.rule)
            it["time"] = null
            it["nudge"] = 0
        },
    )

    /** "Thu, Sep 20, 09:00" — reads next_date and next_at off the chore map;
     * within six days only the weekday and time are shown. */
    fun nextText(c: Map<String, Any?>?, today: LocalDate = LocalDate.now()): String? {
        // take(10) keeps the yyyy-MM-dd part of a longer timestamp.
        val nd = s(c?.get("next_date"))?.take(10) ?: return null
        val d = runCatching { LocalDate.parse(nd) }.getOrNull() ?: return null
        // Past dates and dates up to six days ahead show only the weekday and time.
        val far = ChronoUnit.DAYS.between(today, d) > 6
        // dayOfWeek runs Monday=1 to Sunday=7; % 7 maps Sunday to 0 to match WEEKDAYS.
        val day = WEEKDAYS[d.dayOfWeek.value % 7].take(3) + ", ${MON[d.monthValue - 1]} ${d.dayOfMonth}"
        // Without next_at the text is the date alone, with no time.
        val at = s(c!!["next_at"])?.let { ReminderPickers.fromIso(it) } ?: return day
        val time = WhenParser.fmtTime("%02d:%02d".format(at.hour, at.minute))
        return if (far) "$day, $time" else "${WEEKDAYS[d.dayOfWeek.value % 7].take(3)} $time"
    }

    /** "Yearly on Sep 20 · next Thu, Sep 20, 09:00". */
    fun toast(rule: Map<String, Any?>, chore: Map<String, Any?>?): String =
        summary(rule) + (nextText(chore)?.let { " · next $it" } ?: "")

    /** Human phrase for a rule. */
    fun summary(r: Map<String, Any?>): String {
        // A missing or non-number value counts as 1.
        val int = { v: Any? -> (v as? Number)?.toInt() ?: 1 }
        val base = int(r["every"]).let { if (it > 1) "Every $it months" else "Monthly" }
        return when (r["type"]) {
            "monthly" -> "$base on the ${if (r["day"] == "last") "last day" else ordinal((r["day"] as Number).toInt())}"
            "monthly_nth" -> "$base on the ${if (r["n"] == "last") "last" else ordinal((r["n"] as Number).toInt())} ${WEEKDAYS[(r["weekday"] as Number).toInt()]}"
            "yearly" -> "Yearly on ${MON[(r["month"] as Number).toInt() - 1]} ${r["day"]}"
            else -> ""
        }
    }

    fun ordinal(n: Int): String {
        // 11, 12 and 13 (also 111, 112, 113) take "th"; 21 gives "21st".
        val s = if (n % 100 in 11..13) "th"
        else when (n % 10) { 1 -> "st"; 2 -> "nd"; 3 -> "rd"; else -> "th" }
        return "$n$s"
    }
}
