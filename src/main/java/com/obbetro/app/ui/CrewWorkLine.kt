/*
 * Turns an untyped crew settlement map into display text and shows a crew balance row. crewPayLine
 * builds a list of text segments, drops the empty ones and joins the rest with " · ". Its work
 * segment comes from crewWorkLine whenever crewHasWork is true. Every amount is read with long_,
 * and a missing field falls back to a value derived from other fields or to zero. CrewBalRow shows
 * a signed balance as a label, a colour and an unsigned amount.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obbetro.shared.long_
import com.obbetro.shared.truthy
import kotlin.math.abs

/**
 * Builds the "work = earned" part of a pay line, reading "days" and "rates" as lists of maps.
 */
internal fun crewWorkLine(s: Map<String, Any?>, money: (Long) -> String): String {
    val days = jobjs(s["days"])
    val rates = jobjs(s["rates"])
    val hasHourly = days.any { it["hours_x100"] != null } || rates.any { it["per"] == "hour" }
    // The compact form is used only when nothing is hourly, there are one to three days and one
    // rate. For example, two days with units 2 and 1 give "<day> Full day, <day> Half day × rate =
    // earned". Any units value other than 2 counts as a half day.
    if (!hasHourly && days.isNotEmpty() && days.size <= 3 && rates.size == 1) {
        val text = days.joinToString(", ") { dr ->
            val u = long_(dr["units"])
            CrewMath.dayWord(dr["date"].toString()) + if (u == 2L) " Full day" else " Half day"
        }
        val cents = long_(rates[0]["cents"]) ?: 0L
        return "$text × ${money(cents)} = ${money(long_(s["earned"]) ?: 0L)}"
    }
    // Otherwise each rate becomes one term joined by " + ". With no rates, the settlement's own
    // units and hours totals are used.
    val calc = if (rates.isNotEmpty()) rates.joinToString(" + ") { rt ->
        if (rt["per"] == "hour") "${CrewMath.hrs(long_(rt["hours_x100"]))} × ${money(long_(rt["cents"]) ?: 0L)}/h"
        else "${CrewMath.daysText(long_(rt["units"]) ?: 0L)} × ${money(long_(rt["cents"]) ?: 0L)}"
    } else CrewMath.workText(long_(s["units"]), long_(s["hours_x100"]))
    return "$calc = ${money(long_(s["earned"]) ?: 0L)}"
}

// One line per fact of a crew settlement, joined with middle dots.
fun crewPayLine(s: Map<String, Any?>, money: (Long) -> String): String {
    // When "gross" is absent it is earned + bonus − deduction, so 10000 + 500 − 200 gives 10300.
    val gross = long_(s["gross"])
        ?: ((long_(s["earned"]) ?: 0L)
        + (long_(s["bonus"]) ?: 0L) - (long_(s["deduction"]) ?: 0L))
    val advTaken = long_(s["adv_taken"])
        ?: (((long_(s["advance"]) ?: 0L) + (long_(s["carry_applied"]) ?: 0L) - (long_(s["carry_added"]) ?: 0L)) + maxOf(0L, -gross))
    val advOwed = long_(s["adv_owed"])
        ?: ((long_(s["advance"]) ?: 0L) + maxOf(0L, long_(s["carry_before"]) ?: 0L))
    val advLeft = long_(s["adv_left"])
        ?: ((long_(s["carry_before"]) ?: 0L) + (long_(s["carry_added"]) ?: 0L) - (long_(s["carry_applied"]) ?: 0L))
    val taken = long_(s["netted"]) ?: 0L
    // The part of the advance taken that was not netted against pay.
    val advDed = advTaken - taken
    // Having either "paid_on" or "seq" selects the detailed paid form.
    val carried = s["paid_on"] != null || s["seq"] != null
    val bonusV = long_(s["bonus"]) ?: 0L
    val dedV = long_(s["deduction"]) ?: 0L
    // The unpaid form shows only work, bonus and deduction. Filtering empty segments keeps stray
    // separators out.
    return if (!carried) listOf(
        if (crewHasWork(s)) crewWorkLine(s, money) else "",
        if (bonusV > 0) "+${money(bonusV)} bonus" else "",
        if (dedV > 0) "−${money(dedV)} deduction" else "",
    ).filter { it.isNotEmpty() }.joinToString(" · ")
    else {
        val balPaid = long_(s["balance_paid"]) ?: 0L
        val short = long_(s["short"]) ?: 0L
        // The advance segment shows the advance deducted. If none was deducted and nothing was
        // netted, it shows "Advance not taken off" when the advance owed exceeds the netted
        // amount.
        listOf(
        if (crewHasWork(s)) crewWorkLine(s, money) else "",
        if (balPaid > 0) "Balance ${money(balPaid)}" +
            (com.obbetro.shared.s(s["balance_from"])?.let { " from ${CrewMath.dayLong(it).replaceFirst(",", "")}" } ?: "") +
            (if (taken > 0) "" else " paid") else "",
        if (taken > 0) "${money(taken)} set against what he owes" else "",
        if (truthy(s["part"])) "Paid ${money(long_(s["owed"]) ?: 0L)} " +
            "of ${money(long_(s["to_pay"]) ?: 0L)}" +
            (if (short > 0) " · Balance ${money(short)} still owed" else "") else "",
        if (bonusV > 0) "+${money(bonusV)} bonus" else "",
        if (dedV > 0) "−${money(dedV)} deduction" else "",
        if (advDed > 0) "−${money(advDed)} advance taken"
        else if (advOwed > taken && taken == 0L) "Advance not taken off" else "",
        (long_(s["extra"]) ?: 0L).let { ex ->
            if (ex > 0) "Gave ${money(long_(s["given"]) ?: 0L)} · " +
                "${money(ex)} extra = new advance" else ""
        },
        if (advLeft > 0) "Still owes you ${money(advLeft)}" else "",
    ).filter { it.isNotEmpty() }.joinToString(" · ")
    }
}

// A negative balance means the crew member owes you; it is shown in the warn colour.
@Composable internal fun CrewBalRow(n: Long, money: (Long) -> String) {
    val pal = LocalPalette.current
    Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.Top) {
        Caps(
            if (n < 0) "He Owes You" else "Balance",
            if (n < 0) pal.warn else pal.muted, Modifier.weight(1f))
        // The amount is shown unsigned, so the sign is carried only by the label and colour.
        Text(money(abs(n)),
            color = if (n < 0) pal.warn else pal.text,
            fontWeight = FontWeight.ExtraBold)
    }
}
