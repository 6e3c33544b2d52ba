package com.obbetro.app.ui

import com.obbetro.shared.J
import com.obbetro.shared.WhenParser
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.o
import java.time.LocalDate

object RepeatRules {

    // calendar tables
    val WD = listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")
    val WD1 = listOf("S", "M", "T", "W", "T", "F", "S")
    val WEEKDAYS = listOf("Sunday", "Monday", "Tuesday", "Wednesday",
        "Thursday", "Friday", "Saturday")
    val MONTHS = listOf("January", "February", "March", "April", "May", "June",
        "July", "August", "September", "October", "November", "December")
    val MAX_DAY = listOf(31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
    // nudge presets in minutes
    val NUDGES = listOf(0, 5, 10, 15, 30)
    // reminder lead times in days
    val REMIND = listOf(0 to "Only on the Day", 1 to "1 Day Before", 2 to "2 Days Before", 3 to "3 Days Before", 5 to "5 Days Before", 7 to "7 Days Before")
    val NTH = listOf(1 to "1st", 2 to "2nd", 3 to "3rd", 4 to "4th", 0 to "Last")
    val NEW_OPTIONS = listOf("daily" to "Every Day", "weekdays" to "Weekdays", "weekends" to "Weekends", "weekly" to "Certain Days", "once" to "Just Once")

    // one-row state — everything the editor can express
    data class Rep(val type: String = "none", val days: Set<Int> = emptySet(), val every: String = "2", val byWeekday: Boolean = false, val mday: Int = 1, val nth: Int = 1, val weekday: Int = 0, val months: Int = 1, val ymonth: Int = 1, val yday: Int = 1, val time: String = "", val nudge: Int = 0, val remind: Int = 0)

    // repeat choices; chores also get weekends and once
    fun options(chores: Boolean): List<Pair<String, String>> {
        val base = listOf("none" to "Do Not Repeat", "daily" to "Every Day", "weekdays" to "Weekdays (Mon–Fri)", "weekly" to "Weekly on…", "interval" to "Every N Days", "monthly" to "Monthly", "yearly" to "Yearly")
        val extra = if (chores) listOf("weekends" to "Weekends", "once" to "Just Once") else emptyList()
        return base + extra
    }

    fun nudgeName(m: Int): String = if (m == 0) "Off" else "$m Min Before"

    // A chore is "far" if it has a next occurrence weeks out.
    fun far(type: String): Boolean = type == "monthly" || type == "yearly"

    // "last" maps to 0, numbers to themselves, anything else to 1
    private fun lastOr(v: Any?): Int = when (v) { "last" -> 0; else -> long_(v)?.toInt() ?: 1 }

    // seeds the editor from a stored chore, falling back to today's date
    fun fromChore(chore: Map<String, Any?>?, today: String): Rep {
        // today must be "YYYY-MM-DD". Any other shape throws, here or in LocalDate.parse.
        val (_, mo, d) = today.split("-").map { it.toInt() }
        val date = LocalDate.parse(today)
        val rule = o(chore?.get("recurrence"))
        val t = rule?.get("type")?.toString()
        val days = daysOf(rule)
        return Rep(
            type = when {
                t == null -> "none"
                // A weekly rule with all seven days opens as "daily", so saving it again stores
                // type "daily".
                t == "weekly" && days.size == 7 -> "daily"
                t == "monthly_nth" -> "monthly"
                else -> t
            },
            days = if (t == "weekly") days else setOf(date.dayOfWeek.value % 7),
            every = if (t == "interval") long_(rule?.get("every"))?.toString() ?: "2" else "2",
            byWeekday = t == "monthly_nth",
            mday = if (t == "monthly") lastOr(rule?.get("day")) else d,
            nth = if (t == "monthly_nth") lastOr(rule?.get("n")) else minOf(4, (d + 6) / 7),
            weekday = if (t == "monthly_nth") long_(rule?.get("weekday"))?.toInt() ?: (date.dayOfWeek.value % 7) else date.dayOfWeek.value % 7,
            months = (if (t == "monthly" || t == "monthly_nth") long_(rule?.get("every")) else null)?.toInt() ?: 1,
            ymonth = if (t == "yearly") long_(rule?.get("month"))?.toInt() ?: mo else mo,
            yday = if (t == "yearly") long_(rule?.get("day"))?.toInt() ?: d else d,
            time = chore?.get("time_of_day")?.toString() ?: "",
            nudge = long_(chore?.get("nudge_min"))?.toInt() ?: 0,
            remind = long_(chore?.get("remind_days"))?.toInt() ?: 0)
    }

    fun daysOf(rec: Map<String, Any?>?): Set<Int> =
        a(rec?.get("days"))?.mapNotNull { long_(it)?.toInt() }?.filter { it in 0..6 }?.toSet() ?: emptySet()

    // null when fine, otherwise one line of help
    fun error(r: Rep): String? = when {
        r.type == "weekly" && r.days.isEmpty() -> "Pick at least one day"
        // A non-numeric N parses as 0 and so fails the range check.
        r.type == "interval" && (r.every.toIntOrNull() ?: 0).let { it !in 1..365 } -> "Every N days needs N between 1 and 365"
        // ymonth must be 1..12, or the MAX_DAY lookup throws.
        r.type == "yearly" && MAX_DAY[r.ymonth - 1].let { r.yday < 1 || r.yday > it } -> "That month has no such day"
        // This accepts a one-digit hour such as "9:05", which body() later pads.
        r.time.isNotEmpty() && !Regex("^([01]?\\d|2[0-3]):[0-5]\\d$").matches(r.time) -> "Type the time as HH:MM"
        r.nudge != 0 && r.time.isBlank() -> "A nudge needs a time of day"
        else -> null
    }

    // ── body — the stored recurrence shape. "none" sends
    // no body; a time rides every type, reminders only on
    // monthly/yearly. ─
    fun body(r: Rep): Map<String, Any?>? {
        if (r.type == "none") return null
        // Blank time becomes null, and a one-digit hour is padded, so "9:05" is stored as "09:05".
        val t = r.time.trim().ifEmpty { null }?.let { if (Regex("^\\d:\\d\\d$").matches(it)) "0$it" else it }
        // Without a time the nudge is stored as 0.
        val b = J.obj("type" to r.type, "time" to t, "nudge" to if (t != null) r.nudge else 0)
        when (r.type) {
            "weekly" -> b["days"] = r.days.filter { it in 0..6 }.sorted().toMutableList()
            "yearly" -> {
                b["month"] = r.ymonth
                // The day is clamped to the month's maximum. February allows 29.
                b["day"] = minOf(r.yday, MAX_DAY[r.ymonth - 1])
            }
            "interval" -> b["every"] = r.every.toIntOrNull() ?: 2
            "monthly" -> {
                if (r.byWeekday) {
                    b["type"] = "monthly_nth"
                    // An nth of 0 is stored as "last", the reverse of lastOr.
                    b["n"] = if (r.nth != 0) r.nth else "last"
                    b["weekday"] = r.weekday
                } else {
                    // A day of 0 is stored as "last".
                    b["day"] = if (r.mday != 0) r.mday else "last"
                }
                b["every"] = r.months
            }
        }
        // This checks r.type, which stays "monthly" even after b's type becomes "monthly_nth", so
        // both keep their reminder.
        if (far(r.type)) b["remind"] = r.remind
        return b
    }

    // ── changed(chore, today, r) — whether the edited rule
    // differs from the chore's stored one ─
    fun changed(chore: Map<String, Any?>?, today: String, r: Rep): Boolean = if (chore == null) r.type != "none"
    else r.type == "none" || norm(body(fromChore(chore, today))) != norm(body(r))

    /**
     * Keys are sorted so map order never matters, and a trailing ".0" is dropped so a stored 2.0
     * and an edited 2 compare equal.
     */
    private fun norm(b: Map<String, Any?>?): String =
        b?.entries?.sortedBy { it.key }?.joinToString { "${it.key}=${"${it.value}".removeSuffix(".0")}" } ?: ""

    /**
     * 11–13 take "th" despite their last digit. For example, 112 gives "112th" and 22 gives
     * "22nd".
     */
    private fun ordinal(n: Int): String = "$n" + (if (n % 100 in 11..13) "th" else (when (n % 10) { 1 -> "st"; 2 -> "nd"; 3 -> "rd"; else -> "th" }))

    // ── text(rec, time?) — describes a stored rule; an item's
    // own time joins the words ("Fri · 09:00"). ─
    fun text(rec: Map<String, Any?>?, time: String? = null): String {
        val t = rec?.get("type")?.toString()
        // This is read for every type but only worded for the monthly kinds.
        val mo = long_(rec?.get("every"))?.toInt() ?: 1
        val word = if (mo > 1) "Every $mo Months" else "Monthly"
        val d = when (t) {
            "daily" -> "Every Day"
            "weekdays" -> "Weekdays"
            "weekends" -> "Weekends"
            "weekly" -> daysOf(rec).sorted().joinToString(", ") { WD[it] }
            "interval" -> {
                val n = long_(rec?.get("every")) ?: 2L; "Every $n Days"
            }
            "monthly" -> {
                val day = rec?.get("day"); val where = if (day == "last") "Last Day" else ordinal(long_(day)?.toInt() ?: 1); "$word on the $where"
            }
            "monthly_nth" -> {
                val n = rec?.get("n"); val nth = if (n == "last") "Last" else ordinal(long_(n)?.toInt() ?: 1); val wd = long_(rec?.get("weekday"))?.toInt() ?: 0; "$word on the $nth ${WEEKDAYS[wd]}"
            }
            "yearly" -> {
                val month = long_(rec?.get("month"))?.toInt() ?: 1; val mm = MONTHS[month - 1].take(3); val day = long_(rec?.get("day")) ?: 1L; "Yearly on $mm $day"
            }
            "once" -> "Once"
            else -> ""
        }
        return if (time.isNullOrBlank()) d else "$d · ${WhenParser.fmtTime(time)}"
    }

    // ── summary(r) — preview for far rules only: the
    // description, the time and the reminder ──────────────────
    fun summary(r: Rep): String? {
        if (!far(r.type)) return null
        val p = body(r) ?: return null
        val parts = mutableListOf(text(p))
        if (r.time.isNotBlank()) parts.add(WhenParser.fmtTime(r.time))
        if (r.remind > 0) parts.add("Reminder ${r.remind} Day${if (r.remind == 1) "" else "s"} Before")
        return parts.joinToString(", ")
    }

    // explains where days missing from some months land
    fun shortMonthNote(r: Rep): String = when {
        // Only fixed days 29–31 need the note. "Last" (0) and nth-weekday rules never fall short.
        r.type == "monthly" && !r.byWeekday && r.mday >= 29 ->
            "Months Without a ${ordinal(r.mday)} Use the Last Day."
        r.type == "yearly" && r.ymonth == 2 && r.yday == 29 ->
            "In Years Without Feb 29 it Falls on Feb 28."
        else -> ""
    }

    // ── short day for compact labels ("Jan 5"); the input
    // comes back unchanged when it doesn't parse
    fun shortDay(iso: String): String = runCatching {
        // take(10) keeps just the date part of a longer ISO timestamp.
        val d = LocalDate.parse(iso.take(10)); "${MONTHS[d.monthValue - 1].take(3)} ${d.dayOfMonth}"
    }.getOrDefault(iso)

    // ── body for a new recurring chore: title, type (with days
    // when weekly) and carry forward.
    fun newBody(title: String, type: String, days: Set<Int>, carry: Boolean): MutableMap<String, Any?> {
        val rec = J.obj("type" to type)
        if (type == "weekly") rec["days"] = days.filter { it in 0..6 }.sorted().toMutableList()
        return J.obj("title" to title.trim(), "recurrence" to rec, "carry_forward" to carry)
    }

    // ─ an edit of an item that belongs to a chore: the repeat
    // change goes to the chore (with the new title, if any),
    // everything else stays on the item.
    fun split(item: Map<String, Any?>, b: Map<String, Any?>): Pair<Map<String, Any?>, Map<String, Any?>?> {
        // Items without a chore keep the whole edit.
        val cid = long_(item["chore_id"]) ?: return b to null
        // With no repeat change nothing is promoted, even if the text changed.
        if (!b.containsKey("repeat")) return b to null
        // The repeat key is removed from the copy, so b itself is not modified.
        val keep = J.obj(); keep.putAll(b); keep.remove("repeat")
        val promote = J.obj("repeat" to b["repeat"], "_id" to cid)
        // A new item text becomes the chore's title.
        if (b.containsKey("text")) promote["title"] = b["text"]
        return keep to promote
    }
}
