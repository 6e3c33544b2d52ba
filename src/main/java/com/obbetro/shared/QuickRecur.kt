package com.obbetro.shared

/**
 * Regex parse of recurrence phrases ("monthly on the 5th", "every year on march 2", …)
 * into rule maps, plus validation, normalization and display of those rules.
 *
 * Rules are untyped maps, so everything here reads their fields back out defensively.
 */
object QuickRecur {

    /** `1 -> "1st"`, `2 -> "2nd"`, `3 -> "3rd"`, `4 -> "4th"`, `11 -> "11th"`, … */
    fun ordinal(n: Int): String {
        // 11, 12 and 13 (also 111..113) take "th" despite their last digit.
        val s = if (n % 100 in 11..13) "th" else when (n % 10) {
            1 -> "st"; 2 -> "nd"; 3 -> "rd"; else -> "th"
        }
        return "$n$s"
    }

    private val MON = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
    private val WEEKDAYS = listOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")
    /**
     * February allows 29 so a yearly Feb 29 rule passes validation.
     */
    private val MAX_DAY = listOf(31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)

    private const val EVERY_M = "(?:every month|each month|monthly|every (\\d{1,2}) months|quarterly)"
    private const val WD_RE = "(sun|mon|tue|wed|thu|fri|sat)[a-z]*"
    private const val MON_RE = "(jan(?:uary)?|feb(?:ruary)?|mar(?:ch)?|apr(?:il)?|may|june?|july?|aug(?:ust)?|sep(?:t(?:ember)?)?|oct(?:ober)?|nov(?:ember)?|dec(?:ember)?)"
    private const val ORD = "(\\d{1,2})(?:st|nd|rd|th)?"

    private class P(val src: String, val make: (MatchResult) -> MutableMap<String, Any?>)

    /**
     * An empty capture counts as absent.
     */
    private fun MatchResult.groupOrNull(i: Int): String? =
        groups[i]?.value?.takeIf { it.isNotEmpty() }

    /**
     * Group 1 is the N in "every N months" in both monthly patterns; without it, "quarterly" gives
     * 3, and any other form gives 1.
     */
    private fun MatchResult.every(): Int =
        groupOrNull(1)?.toInt()
            ?: if (Regex("quarterly", RegexOption.IGNORE_CASE).containsMatchIn(value)) 3 else 1

    private fun nthOf(w: String): Any? = when (w.lowercase()) {
        "1st", "first" -> 1
        "2nd", "second" -> 2
        "3rd", "third" -> 3
        "4th", "fourth" -> 4
        "last" -> "last"
        else -> null
    }

    /**
     * WD_RE captures only the three-letter stem, so this is always 0..6 with Sunday as 0.
     */
    private fun wdOf(w: String): Int =
        listOf("sun", "mon", "tue", "wed", "thu", "fri", "sat").indexOf(w.take(3).lowercase())

    /**
     * 1-based; only the first three letters count, so "sept" and "september" both give 9.
     */
    private fun monOf(w: String): Int =
        MON.indexOfFirst { it.lowercase() == w.take(3).lowercase() } + 1

    /**
     * Order matters: monthly_nth must come first, or the monthly pattern would take "monthly on
     * the last friday" as the last day and leave "friday" as the text.
     */
    private val PHRASES: List<P> = listOf(
        // "every first monday of the month" / "monthly on the last friday"
        P("(?:every|$EVERY_M(?: on)?(?: the)?) (1st|2nd|3rd|4th|first|second|third|fourth|last) $WD_RE(?: of (?:the|every) month)?") { m ->
            linkedMapOf("type" to "monthly_nth", "n" to nthOf(m.groupValues[2]), "weekday" to wdOf(m.groupValues[3]), "every" to m.every())
        },
        // "every month on the 15th" / "monthly on the 5th" / "quarterly on the 1st"
        P("$EVERY_M(?: on)?(?: the)? (?:$ORD|(last)(?: day)?)(?: of the month)?") { m ->
            linkedMapOf("type" to "monthly", "day" to (if (m.groupOrNull(3) != null) "last" else m.groupValues[2].toInt()), "every" to m.every())
        },
        // "every year on march 2" / "yearly jan 1st" / "annually on march 2"
        P("(?:yearly|every year|annually|each year)(?: on)? $MON_RE $ORD") { m ->
            linkedMapOf("type" to "yearly", "month" to monOf(m.groupValues[1]), "day" to m.groupValues[2].toInt())
        },
        // "every year on the 2nd of march" (day-first form)
        P("(?:yearly|every year|annually|each year)(?: on)?(?: the)? $ORD(?: of)? $MON_RE") { m ->
            linkedMapOf("type" to "yearly", "month" to monOf(m.groupValues[2]), "day" to m.groupValues[1].toInt())
        },
    )

    // Leading and trailing variants, so the phrase may come before or after the text.
    private val RES: List<Pair<P, List<Regex>>> = PHRASES.map { p ->
        p to listOf(
            Regex("^${p.src}\\b[\\s,:\\-–]*", RegexOption.IGNORE_CASE),
            Regex("[\\s,]+(?:on |, )?${p.src}[.!]?$", RegexOption.IGNORE_CASE),
        )
    }

    data class Phrase(val rule: MutableMap<String, Any?>, val rest: String)

    private fun Any?.intOrNull(): Int? = (this as? Number)?.toInt()

    /** Returns an error message for an invalid rule, or null when the rule is valid. */
    fun validate(r: Map<String, Any?>): String? {
        val type = r["type"]
        if (type !in listOf("monthly", "monthly_nth", "yearly")) return "bad recurrence type"
        val every = r["every"]
        /**
         * A present but non-numeric every fails with the same message as an out-of-range one.
         */
        if (every != null && (every.intOrNull() ?: return "every N months needs N between 1 and 12") !in 1..12)
            return "every N months needs N between 1 and 12"
        if (type == "monthly" && r["day"] != "last" && (r["day"].intOrNull() ?: return "pick a day of the month (1 to 31 or last)") !in 1..31)
            return "pick a day of the month (1 to 31 or last)"
        if (type == "monthly_nth") {
            if (r["n"] != "last" && (r["n"].intOrNull() ?: return "pick 1st, 2nd, 3rd, 4th or last") !in 1..4)
                return "pick 1st, 2nd, 3rd, 4th or last"
            if ((r["weekday"].intOrNull() ?: return "bad weekday") !in 0..6) return "bad weekday"
        }
        if (type == "yearly") {
            if (every != null && every.intOrNull() != 1) return "yearly repeats every year"
            val month = r["month"].intOrNull()?.takeIf { it in 1..12 } ?: return "bad month"
            // Month is checked first because it indexes MAX_DAY; e.g. month 2 allows day 1..29.
            r["day"].intOrNull()?.takeIf { it in 1..MAX_DAY[month - 1] } ?: return "that month has no such day"
        }
        return null
    }

    /** Keeps only the fields of the rule's type; `every` stays only when it is above 1. */
    fun normalize(r: Map<String, Any?>): MutableMap<String, Any?> {
        // every of 1, missing or non-numeric is dropped rather than stored.
        val every = r["every"]?.intOrNull()?.takeIf { it > 1 }
        val rule = when (r["type"]) {
            "monthly" -> J.obj("type" to "monthly", "day" to r["day"])
            "monthly_nth" -> J.obj("type" to "monthly_nth", "n" to r["n"], "weekday" to r["weekday"])
            else -> J.obj("type" to "yearly", "month" to r["month"], "day" to r["day"])
        }
        if (every != null) rule["every"] = every
        return rule
    }

    /** Finds a valid recurrence phrase at the start or end of [text]; returns the rule and the remaining text. */
    fun parsePhrase(text: String?): Phrase? {
        // Null text becomes empty, which can leave no remaining text, so the result is null.
        val s = (text ?: "").trim()
        for ((p, res) in RES) res.forEach { re ->
            val m = re.find(s) ?: return@forEach
            val rule = p.make(m)
            if (rule["every"] == 1) rule.remove("every")
            if (validate(rule) != null) return@forEach
            // Cuts the matched span out and trims separators, e.g. "pay rent monthly on the 5th"
            // leaves "pay rent".
            val rest = (s.substring(0, m.range.first) + s.substring(m.range.last + 1))
                .replace(Regex("^[\\s,:\\-–]+|[\\s,:\\-–]+$"), "")
            // A phrase with no other text is not taken; the next pattern or variant is tried
            // instead.
            if (rest.isEmpty()) return@forEach
            return Phrase(normalize(rule), rest)
        }
        return null
    }

    fun summary(r: Map<String, Any?>): String {
        // Missing or 1 reads as "Monthly"; yearly rules ignore this prefix.
        val everyPrefix = if ((r["every"].intOrNull() ?: 0) > 1) "Every ${r["every"].intOrNull()} months" else "Monthly"
        when (r["type"]) {
            "monthly" -> {
                val d = if (r["day"] == "last") "last day" else ordinal(r["day"].intOrNull() ?: 1)
                return "$everyPrefix on the $d"
            }
            "monthly_nth" -> return "$everyPrefix on the ${if (r["n"] == "last") "last" else ordinal(r["n"].intOrNull() ?: 1)} ${WEEKDAYS[r["weekday"].intOrNull() ?: 0]}"
            "yearly" -> return "Yearly on ${MON[(r["month"].intOrNull() ?: 1) - 1]} ${r["day"].intOrNull()}"
        }
        // An unknown type yields an empty summary.
        return ""
    }

    /** The save body for a parsed phrase: its text, and the rule with `time: null` and `nudge: 0`. */
    fun body(p: Phrase): Map<String, Any?> {
        val repeat = J.obj()
        repeat.putAll(p.rule)
        repeat["time"] = null
        repeat["nudge"] = 0
        return J.obj("text" to p.rest, "repeat" to repeat)
    }
}
