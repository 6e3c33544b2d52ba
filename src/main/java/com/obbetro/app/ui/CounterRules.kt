package com.obbetro.app.ui

import com.obbetro.shared.J
import com.obbetro.shared.Offline
import com.obbetro.shared.WhenParser
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.s
import com.obbetro.shared.truthy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/** Counter rules, kept free of UI state. */
object CounterRules {

    val STEPS = listOf(2, 3, 5, 10)   // the quick-step choices

    /** Grouped number, e.g. "1,234". */
    fun fmt(n: Long): String = String.format("%,d", n)

    /** Null when blank or a whole number from 1 to 1,000,000 (after rounding); else the error message. */
    fun goalError(s: String): String? {
        val t = s.trim()
        if (t.isEmpty()) return null
        // Rounds before the range check, so "0.6" passes as 1 and "0.4" fails as 0.
        val n = t.toDoubleOrNull()?.let { Math.round(it) }
        return if (n == null || n !in 1L..1_000_000L) "Goal: a number from 1 up" else null
    }

    /** The goal's number, rounded; null when blank or not a number. */
    fun goal(s: String): Long? = s.trim().toDoubleOrNull()?.let { Math.round(it) }

    /** "Reset to 0" or a signed grouped number. */
    fun amount(e: Map<String, Any?>): String {
        if (truthy(e["reset"])) return "Reset to 0"
        val v = long_(e["delta"]) ?: 0L
        // Negative values use the Unicode minus sign, not a hyphen.
        return (if (v > 0) "+" else "\u2212") + fmt(abs(v))
    }

    /** Only the fields that differ from the item: text, goal and quick steps. */
    fun body(i: Map<String, Any?>, text: String, goal: Long?, quick: List<Int>): Map<String, Any?> {
        val out = J.obj()
        if (text != s(i["text"])) out["text"] = text
        // A blank goal is null, so clearing a set goal sends null.
        if (goal != long_(i["count_goal"])) out["count_goal"] = goal
        // Missing list counts as empty and non-number entries are dropped before comparing.
        val base = a(i["count_quick"])?.mapNotNull { (it as? Number)?.toInt() } ?: emptyList()
        if (quick != base) out["count_quick"] = quick.toMutableList()
        return out
    }

    /** The time alone on the same day, else "MMM d, " before it; empty when missing or unparsable. */
    fun day(at: String?, nowMs: Long = System.currentTimeMillis()): String {
        if (at == null) return ""
        // A value without 'T' has every space turned to 'T' and a Z added, so it is read as UTC.
        val ms = Offline.parseIsoMs(if ('T' in at) at else at.replace(' ', 'T') + "Z") ?: return ""
        val hm = SimpleDateFormat(WhenParser.hm, Locale.US).format(Date(ms))
        val fmt = SimpleDateFormat("yyyyMMdd", Locale.US)
        // Same day means the same calendar date in the device's default time zone.
        return if (fmt.format(Date(ms)) == fmt.format(Date(nowMs))) hm
        else "${SimpleDateFormat("MMM d", Locale.US).format(Date(ms))}, $hm"
    }
}
