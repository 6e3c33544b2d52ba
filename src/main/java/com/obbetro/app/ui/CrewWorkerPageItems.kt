/*
 * Builds the worker page as lazy list items, reading rate, pay type, archive flag and rate history
 * straight from the worker map `w` and taking totals, owed figures, logs and payments already
 * computed by the caller. Sections are emitted in a fixed order: stats, archive notice, action
 * rows, owed breakdown, rate history, work log, payments. Every edit control is gated on
 * `canEdit`. Sheets open through `openEdit` or the `*Action` helpers, and restore runs through
 * `ctx.act`.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.long
import com.obbetro.shared.truthy

/**
 * List content of the worker page: rate and balance stats, archive notice, worker actions,
 * the owed breakdown, rate history, work log and payments.
 */
internal fun LazyListScope.crewWorkerPageItems(
    w: Map<String, Any?>,
    canEdit: Boolean,
    ctx: Ctx,
    perms: Map<String, Any?>,
    hasOwed: Boolean,
    owedRows: List<Map<String, Any?>>,
    logs: List<Map<String, Any?>>,
    payments: List<Map<String, Any?>>,
    fmtMoney: (Long, String?) -> String,
    netOwed: Map<String, Long>,
    groupTotals: (String, Map<String, Any?>) -> Map<String, Long>,
    totals: Map<String, Any?>,
    cur: String,
    openJobs: List<Any?>,
    palette: Palette,
    workerId: Long,
    openEdit: (CrewDlg) -> Unit,
    owedNow: Map<String, Long>,
    logJobs: List<Map<String, Any?>>,
    logLookup: Map<Long, Map<String, Any?>>,
    onLogTap: (Map<String, Any?>) -> String,
) {
    item {
        // A missing or unreadable rate shows as zero. For hourly pay, a rate of 2500 gives the
        // subtitle "8 h = " with fmtMoney(20000). For day pay, an odd rate gives a .5 half that
        // CrewMath.jsRound turns into a whole amount.
        val rate = long(w["rate"]) ?: 0L
        // Any `pay_by` other than exactly "hour", null included, is treated as day pay here and in
        // the rate button label.
        val hourly = w["pay_by"] == "hour"
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CrewStat(
                if (hourly) "Hourly Rate" else "Day Rate",
                fmtMoney(rate, null) + if (hourly) "/h" else "",
                if (hourly) "Paid by the Hour \u00b7 8 h = " + fmtMoney(rate * 8, null)
                else "Half Day " + fmtMoney(CrewMath.jsRound(rate / 2.0), null),
                Modifier.weight(1f),
                false,
                "crew-wratenow"
            )
            // An empty map reads "All Square". Otherwise each currency becomes one crewNetText
            // part, so two currencies give two parts joined by a middle dot.
            val balance = if (netOwed.isEmpty()) "All Square"
            else netOwed.entries.joinToString(" \u00b7 ") { crewNetText(it.value, it.key) }
            CrewStat(
                "Balance",
                balance,
                if (hasOwed) "Where it Came from \u2193" else "Nothing Owed Either Way",
                Modifier.weight(1f),
                // highlighted when any currency runs negative
                netOwed.values.any { it < 0L },
                "crew-wcarry"
            )
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Sums come from `groupTotals` keyed by "due_by" here and "paid_by" below, formatted
            // per currency by moneyGroups. The plural suffix is dropped only for exactly one, so 0
            // reads "0 Open Jobs".
            CrewStat(
                "Waiting to Be Paid",
                CrewMath.moneyGroups(groupTotals("due_by", totals), cur),
                "${openJobs.size} Open Job" + (if (openJobs.size == 1) "" else "s"),
                Modifier.weight(1f),
                false,
                "crew-wopen"
            )
            CrewStat(
                "Paid So Far",
                CrewMath.moneyGroups(groupTotals("paid_by", totals), cur),
                "${payments.size} Payment" + (if (payments.size == 1) "" else "s"),
                Modifier.weight(1f),
                false,
                "crew-wpaid"
            )
        }
    }
    // The notice shows to every viewer of an archived worker, but only editors get the Restore
    // button.
    if (truthy(w["archived"])) {
        item {
            AtCard(tint = palette.warn) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Archived. Hidden when you pick crew; history and totals stay.",
                        Modifier.weight(1f),
                        color = palette.text
                    )
                    if (canEdit) {
                        Pick("Restore", false, "crew-wrestore") {
                            ctx.act { restoreCrewWorker(ctx, workerId, w) }
                        }
                    }
                }
            }
        }
    }
    // Archived workers get no edit row, so they must be restored before editing, rate changes or
    // advances.
    if (canEdit && !truthy(w["archived"])) {
        item {
            BtnRow {
                // Each opens its sheet for this worker: the worker form, a new rate, an advance.
                RowBtn("Edit", tag = "crew-wedit") { workerFormAction(openEdit, w) }
                RowBtn(
                    if (w["pay_by"] == "hour") "Change Hourly Rate" else "Change Day Rate",
                    tag = "crew-wraterow"
                ) { rateAction(openEdit, w) }
                RowBtn("+ Advance", tag = "crew-wadvance") { advanceAction(openEdit, w) }
            }
        }
    }
    // Needs an editor with a signed-in `ctx.me`. A non-archived worker shows the button whatever
    // `can_delete` says. An archived worker shows it only when `can_delete` is truthy.
    if (canEdit && ctx.me != null && (truthy(perms["can_delete"]) || !truthy(w["archived"]))) {
        item {
            RowBtn(
                "Remove Worker",
                BtnKind.Danger,
                "crew-wremove",
                modifier = Modifier.fillMaxWidth()
            ) {
                removeAction(openEdit, w, perms)
            }
        }
    }
    if (hasOwed || owedRows.isNotEmpty()) {
        item { Text("Where it Came from", fontWeight = FontWeight.Bold) }
        // Each row is drawn by building a CrewPaymentItem over a one-element list and invoking it
        // for index 0.
        items(owedRows) { row -> CrewPaymentItem(listOf(row), w, fmtMoney, palette)(this, 0) }
        item {
            Text(
                CrewMath.moneyGroups(owedNow, cur) + " Owed Now",
                color = palette.text,
                fontWeight = FontWeight.Bold
            )
        }
    }
    item { Text("Rate History", fontWeight = FontWeight.Bold) }
    // Rates are listed in reverse of their stored order, and the same reversed list is passed to
    // every row.
    val rates = jobjs(w["rates"]).reversed()
    items(rates) { rateRow -> CrewRateItem(listOf(rateRow), fmtMoney, palette, rates, canEdit, openEdit, w)(this, 0) }
    item { Text("Work Log", fontWeight = FontWeight.Bold) }
    // The placeholder only stands in for an empty log, since the items call below then adds
    // nothing.
    if (logs.isEmpty()) {
        item { Text("None Yet.", color = palette.muted, fontSize = 13.sp) }
    }
    // Keys are "wl" plus the log id, so ids must be unique within `logs`, because lazy list keys
    // must not repeat. A missing id becomes "wlnull".
    items(logs.reversed(), key = { "wl" + it["id"] }) { log ->
        with(CrewWorkerItemRow(listOf(log), logJobs, logLookup, canEdit, onLogTap, cur, openEdit, w)) { Content(0) }
    }
    item { Text("Payments", fontWeight = FontWeight.Bold) }
    if (payments.isEmpty()) {
        item { Text("No Payments Yet.", color = palette.muted, fontSize = 13.sp) }
    }
    // Payments carry no key, so their items are identified by position in the reversed list.
    items(payments.reversed()) { payment -> AtCard { with(WorkerPayContent(payment, cur, palette)) { Content() } } }
}
