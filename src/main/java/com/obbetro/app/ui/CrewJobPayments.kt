/*
 * Builds the crew job screens' payment history and per-worker totals as Compose content, and
 * passes two actions to callbacks supplied by the caller. jobPaymentsItem reads loosely typed maps
 * for payments, the job summary and workers. It formats every amount through the passed money
 * function and treats a missing number as 0. jobDetailContent shows one worker's earned, paid and
 * balance line from values the caller has already computed. reopenDaysAction and openLineDialog
 * draw nothing themselves; they hand a confirm request or a dialog state to the callback they
 * receive.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.long
import com.obbetro.shared.s

@Composable
internal fun LazyItemScope.jobPaymentsItem(
    payments: List<Map<String, Any?>>,
    money: (Long) -> String,
    summary: Map<String, Any?>,
    amount: Long,
    palette: Palette,
    workers: Map<Long, Map<String, Any?>>,
) {
    val nameById = workers
    // The open flag is held with remember, so it resets when the item leaves composition; tapping
    // the header flips it.
    var paysOpen by remember { mutableStateOf(false) }
    CrewFold(
        "Payments (${payments.size})",
        money(long(summary["paid_total"]) ?: 0L),
        paysOpen,
        "crew-paysum",
    ) { paysOpen = !paysOpen }
    if (paysOpen) {
        // listed in reverse order
        for (p in payments.reversed()) {
            AtCard(Modifier.padding(top = 8.dp).testTag("crew-payment")) {
                Row {
                    Text(
                        "#${p["seq"]} · Paid ${CrewMath.fmt(s(p["paid_on"]))}",
                        Modifier.weight(1f),
                        color = palette.text, fontWeight = FontWeight.Bold,
                    )
                    Text(
                        money(long(p["total"]) ?: 0L),
                        color = palette.text, fontWeight = FontWeight.ExtraBold,
                    )
                }
                val f = s(p["from"]); val t = s(p["to"])
                // With no start date the payment covers only money lines, a one-day span uses the
                // long day form, and any other span shows as a range of short dates.
                val cov = when {
                    f == null -> "money lines only"
                    f == t -> CrewMath.dayLong(f)
                    else -> "${CrewMath.fmt(f)}–${CrewMath.fmt(t)}"
                }
                val paidBy = s(p["paid_by"])
                Text(
                    "Covers $cov · ${CrewMath.workText(long(p["units"]), long(p["hours_x100"]))}${paidBy?.let { " · By $it" } ?: ""}",
                    color = palette.muted, fontSize = 13.sp,
                )
                for (w in jobjs(p["workers"])) {
                    // Prefers the name stored on the payment's worker entry and only falls back to
                    // looking up worker_id in the workers map.
                    val wn = w["worker"] ?: nameById[long(w["worker_id"])]?.get("name")
                    Text(
                        "$wn ${money(long(w["owed"]) ?: 0L)}: " +
                            crewPayLine(w + ("seq" to p["seq"]), money),
                        Modifier.padding(top = 4.dp),
                        color = palette.text, fontSize = 13.sp,
                    )
                }
            }
        }
        // per-worker paid / to pay / total; shown for several workers,
        // or for a single one when amount is positive
        val byW = jobjs(summary["by_worker"])
        // With no workers the card is hidden; one worker with amount 0 is hidden; one worker with
        // amount 500 is shown; two workers are shown whatever the amount.
        val repeats = byW.size <= 1 && (byW.isEmpty() || amount <= 0)
        if (!repeats) {
            AtCard(Modifier.padding(top = 8.dp)) {
                for (g in byW) {
                    val paid = long(g["paid"]) ?: 0L
                    val due = long(g["due"]) ?: 0L
                    val back = long(g["back"]) ?: 0L
                    // An unknown worker shows as "?". "Owes You" appears only when back is
                    // positive, and Total is paid plus due, with back left out.
                    val wn = nameById[long(g["worker_id"])]?.get("name") ?: "?"
                    Text(
                        "$wn  Paid ${money(paid)} · To pay ${money(due)}" +
                            (if (back > 0) " · Owes You ${money(back)}" else "") +
                            " · Total ${money(paid + due)}",
                        color = palette.text, fontSize = 13.sp,
                    )
                }
            }
        }
    }
}

@Composable
internal fun ColumnScope.jobDetailContent(
    workers: Map<Long, Map<String, Any?>>,
    workerId: Long,
    palette: Palette,
    days: List<Map<String, Any?>>,
    lastDay: String,
    money: (Long) -> String,
    paid: Long,
    due: Long,
    back: Long,
) {
    val job = workers[workerId]
    // summary (name, work done, total earned, paid, balance)
    Text(
        "${job?.get("name")}",
        color = palette.text, fontWeight = FontWeight.Bold,
    )
    // Units are summed only for days that have no hours_x100, and hours are summed on their own:
    // days {units 2} and {units 1, hours_x100 150} give 2 units and 150 hours_x100.
    Text("${CrewMath.workText(days.sumOf { if (it["hours_x100"] != null) 0L else (long(it["units"]) ?: 0L) }, days.sumOf { long(it["hours_x100"]) ?: 0L })} · Last ${CrewMath.fmt(lastDay)}", color = palette.muted, fontSize = 13.sp)
    val earned = paid + due
    // "Owes you" appears only when back is positive and nothing is due: back 300 with due 0 shows
    // "Owes you", but back 300 with due 100 shows "To pay" 100.
    val balance = if (back > 0L && due <= 0L) "Owes you ${money(back)}" else "To pay ${money(due)}"
    Text(
        "Earned ${money(earned)} · Paid ${money(paid)} · $balance",
        color = palette.text, fontSize = 13.sp,
    )
}

internal fun reopenDaysAction(
    async: (String, String, String, confirmDanger: Boolean, action: suspend () -> Unit) -> Unit,
    job: Map<String, Any?>,
    ctx: Ctx,
    jobId: Long,
    workerId: Long,
) {
    // Hands async the title, message, button label and confirmDanger false, with CrewJobPageReopen
    // as the action it runs.
    async(
        "Reopen ${job["name"]}?",
        "You can tick more days and pay again. The payments stay as they are.",
        "Reopen Job", false,
        CrewJobPageReopen(ctx, jobId, workerId),
    )
}

/**
 * Opens the line dialog by passing a CrewDlg.Line built from the label, line and items, with null
 * as its last argument.
 */
internal fun openLineDialog(
    set: (CrewDlg) -> Unit,
    label: String,
    line: Map<String, Any?>,
    items: List<Map<String, Any?>>,
) {
    set(CrewDlg.Line(label, line, items, null))
}
