/*
 * Builds the lazy-list content of a crew job's details page from the job map j and the lists
 * passed in alongside it. crewJobPageItems appends items in a fixed order: header, body, money
 * totals, pay section, pay and close buttons, costs, payments, correction rows, per-worker history
 * and money lines. Sections are shown or hidden by closed, canEdit, canManage and payN. Actions
 * never change data here: they go out through onDialog, through onConfirm (a title, message,
 * button label, flag and suspend action), or through onWorker. Amounts are read with long(), and a
 * missing value counts as zero wherever a default is given.
 */
package com.obbetro.app.ui

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.long
import com.obbetro.shared.truthy

/**
 * Opens the job edit form by passing a JobForm dialog that carries the whole job map to onDialog.
 */
private fun openJobForm(onDialog: (CrewDlg) -> Unit, job: Map<String, Any?>) {
    onDialog(CrewDlg.JobForm(job))
}

/**
 * Asks for confirmation before deleting. Nothing is deleted unless onConfirm runs the suspend
 * block. The message quotes job["name"] by string concatenation, so a missing name shows as
 * "null".
 */
internal fun confirmDeleteJob(
    onConfirm: (String, String, String, Boolean, suspend () -> Unit) -> Unit,
    job: Map<String, Any?>,
    ctx: Ctx,
    crewId: Long,
    jobId: Long,
    onDeleted: () -> Unit,
) {
    onConfirm(
        "Delete This Job?",
        "\"" + job["name"] + "\", its days and its money lines go away. History keeps a record.",
        "Delete",
        true,
    ) {
        // onDeleted runs only after crewDeleteJob returns, inside the confirmed action. The
        // callback given to crewDeleteJob is empty.
        crewDeleteJob(ctx, crewId, jobId) {}
        onDeleted()
    }
}

// Details page lazy list
internal fun LazyListScope.crewJobPageItems(
    closed: Boolean,
    ws: List<Map<String, Any?>>,
    j: Map<String, Any?>,
    canEdit: Boolean,
    payN: Long,
    payments: List<Map<String, Any?>>,
    canManage: Boolean,
    jd: List<Map<String, Any?>>,
    lines: List<Map<String, Any?>>,
    g: Palette,
    ctx: Ctx,
    crewId: Long,
    jobId: Long,
    nameDraft: MutableState<String>,
    rateDraft: MutableState<String>,
    crewKey: String,
    preferences: SharedPreferences,
    noteDraft: MutableState<String>,
    workerById: Map<Long, Map<String, Any?>>,
    workers: List<Map<String, Any?>>,
    userKey: String,
    selected: Set<String>,
    dayKey: String,
    onDialog: (CrewDlg) -> Unit,
    onConfirm: (String, String, String, Boolean, suspend () -> Unit) -> Unit,
    money: (Long) -> String,
    onMore: () -> Unit,
    noteKey: String?,
    onWorker: (Long) -> Unit,
) {
    // Header
    crewJobItem(j, closed, canEdit, g, ctx, crewId, jobId)

    // The header and the body get the same nameDraft, rateDraft and noteDraft state objects, so an
    // edit made through one is seen by the other.
    crewJobHeaderItem(g, nameDraft, rateDraft, crewKey, preferences, noteDraft)

    crewJobBody(
        j, workerById, workers, crewKey, userKey, canEdit, selected, nameDraft, jd, dayKey, ctx,
        onDialog, crewId, rateDraft, onConfirm, noteDraft,
    )

    // Money totals
    item {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // With due 0 and back 1500, the main value is "−" + money(1500), the stat is flagged
            // and the subtitle reads "Owes you …". With due 2000 and back 500, the value is
            // money(2000) and the subtitle reads "Owed to you " + money(500).
            val due = long(j["due_total"]) ?: 0L
            val back = long(j["back_total"]) ?: 0L
            CrewStat(
                "Still to Pay",
                if (back > 0L && due <= 0L) "\u2212" + money(back) else money(due),
                CrewMath.workText(long(j["units_due"]), long(j["hours_due_x100"])),
                Modifier.fillMaxWidth(),
                back > 0L && due <= 0L,
                "crew-due",
                if (back > 0L) (if (due > 0L) "Owed to you " else "Owes you ") + money(back) else null,
                true,
            )
            // Together with fillMaxHeight on both children, IntrinsicSize.Min makes the two stat
            // cards as tall as the taller one.
            Row(
                modifier = Modifier.height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The subtitle pluralises on payN: 1 gives "1 Payment" and 0 gives "0 Payments".
                CrewStat(
                    "Paid So Far",
                    money(long(j["paid_total"]) ?: 0L),
                    payN.toString() + " " + (if (payN == 1L) "Payment" else "Payments"),
                    Modifier.weight(1f).fillMaxHeight(),
                    tag = "crew-paidsofar",
                )
                CrewStat(
                    if (closed) "Final Total" else "Job Total So Far",
                    money(long(j["total"]) ?: 0L),
                    CrewMath.workText(long(j["units"]), long(j["hours_x100"])),
                    Modifier.weight(1f).fillMaxHeight(),
                    tag = "crew-total",
                )
            }
        }
    }

    // Pay section
    if (!closed) {
        // This shows only when no worker is still owed. The wording depends on whether any payment
        // has been recorded.
        if (ws.isEmpty()) {
            item {
                Text(
                    text = if (payN > 0L) "Everything worked so far is paid." else "Nothing to pay yet.",
                    color = g.muted,
                )
            }
        }

        // Workers still owed
        items(
            items = ws,
            key = { w -> "s" + w["worker_id"] },
        ) { w ->
            CrewSettleCard(w, workerById, crewKey, canEdit, money,
                { onDialog(CrewDlg.Pay(long(w["worker_id"]), false)) }, { onDialog(CrewDlg.Pay(long(w["worker_id"]), true)) })
        }

        // Standing entries of workers not listed above
        val stand = jobjs(j["standing"]).filter { s ->
            ws.none { long(it["worker_id"]) == long(s["worker_id"]) }
        }
        // These are standing entries whose worker already has no settle card above, so no worker
        // shows up in both lists. Each one becomes its own unkeyed item.
        for (s in stand) {
            item {
                AtCard(Modifier.testTag("crew-stand")) {
                    CrewWorkerBal(workerById, s, g, money)
                }
            }
        }

        // This summary repeats the top total, but only while someone is owed. Its subtitle appears
        // only when due and back are both positive.
        if (ws.isNotEmpty()) {
            item {
                val due = long(j["due_total"]) ?: 0L
                val back = long(j["back_total"]) ?: 0L
                CrewSum(
                    "Still to pay",
                    if (back > 0L && due <= 0L) "\u2212" + money(back) else money(due),
                    back > 0L && due <= 0L,
                    "crew-stilltopay",
                    true,
                    if (due > 0L && back > 0L) "Owed to you " + money(back) else null,
                )
            }
        }
    }

    // Pay and close buttons
    if (canEdit && (ws.isNotEmpty() || payN > 0L && ws.isEmpty())) {
        item {
            // The outer condition comes down to "workers owed, or payments exist". The two inner
            // conditions exclude each other, so the row holds exactly one button.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (ws.isNotEmpty()) {
                    GradButton("Mark Paid…", Modifier.weight(1f).testTag("crew-pay")) {
                        // A null worker id opens the Pay dialog without a preselected worker.
                        onDialog(CrewDlg.Pay(null, false))
                    }
                }
                if (payN > 0L && ws.isEmpty()) {
                    OutlineButton("Close Job…", Modifier.weight(1f).testTag("crew-close")) {
                        onDialog(CrewDlg.Close)
                    }
                }
            }
        }
    }

    item {
        // The costs item is always added, whatever the job state.
        CrewCostsItem(j, g, onMore, noteKey, closed, canEdit)
    }

    if (payments.isNotEmpty()) {
        item {
            jobPaymentsItem(payments, money, j, payN, g, workerById)
        }
    }

    // A closed job gives managers a way to reopen it. The unpay control appears only when
    // closed_by_pay is set.
    if (canManage && closed) {
        item {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Need to change something?",
                    modifier = Modifier.weight(1f),
                    color = g.muted,
                    fontSize = 13.sp,
                )
                RowBtn("Reopen Job", tag = "crew-reopen") {
                    reopenDaysAction(onConfirm, j, ctx, crewId, jobId)
                }
                if (j["closed_by_pay"] != null) {
                    CrewUnpay(ctx, crewId, j, money, onConfirm)
                }
            }
        }
    }

    // An open job that already has payments offers managers an unpay control.
    if (canManage && !closed && payN > 0L) {
        item {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Made a mistake?",
                    modifier = Modifier.weight(1f),
                    color = g.muted,
                    fontSize = 13.sp,
                )
                CrewUnpay(ctx, crewId, j, money, onConfirm)
            }
        }
    }

    // Everyone who worked on this job, newest work first
    val workerIds = jd.mapNotNull { long(it["worker_id"]) }.distinct().filter { workerById[it] != null }
    if (workerIds.isNotEmpty()) {
        item {
            // Whether the fold is open is remembered within this item's composition only.
            var everyoneOpen by remember { mutableStateOf(false) }
            val byWorker = jobjs(j["by_worker"]).associateBy { long(it["worker_id"]) }
            CrewFold(
                "Everyone Who Worked Here (" + workerIds.size + ")",
                null,
                everyoneOpen,
                "crew-everyone",
            ) {
                everyoneOpen = !everyoneOpen
            }
            if (everyoneOpen) {
                // Each id came from jd, so its entry list is never empty and maxOf always has a
                // value. Rows are ordered by last date, compared as strings, with the latest
                // first. Ties are ordered by name ascending, and a missing name sorts first.
                val rows = workerIds.map { wid ->
                    val entries = jd.filter { long(it["worker_id"]) == wid }
                    Triple(wid, entries, entries.maxOf { it["date"].toString() })
                }.sortedWith(
                    compareByDescending<Triple<Long, List<Map<String, Any?>>, String>> { it.third }
                        .thenBy { workerById[it.first]?.get("name")?.toString() },
                )
                for ((wid, entries, lastDate) in rows) {
                    // A worker with no by_worker totals shows paid, due and back as zero.
                    val totals = byWorker[wid]
                    val paid = long(totals?.get("paid")) ?: 0L
                    val due = long(totals?.get("due")) ?: 0L
                    val back = long(totals?.get("back")) ?: 0L
                    AtCard(
                        Modifier.padding(top = 8.dp).testTag("crew-erow"),
                        onClick = { onWorker(wid) },
                    ) {
                        jobDetailContent(workerById, wid, g, entries, lastDate, money, paid, due, back)
                    }
                }
            }
        }
    }

    // Money lines
    item {
        Text(
            text = "Advances, bonuses, deductions",
            modifier = Modifier.padding(top = 6.dp),
            color = g.text,
            fontSize = 17.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        // The add buttons appear whenever the crew has any workers. The line dialog, however, gets
        // only workers whose archived flag is not truthy.
        val activeWorkers = workers.filter { !truthy(it["archived"]) }
        if (canEdit && workers.isNotEmpty()) {
            BtnRow(Modifier.padding(top = 6.dp)) {
                // Each kind gets its own button, tagged "crew-addline-" plus the kind.
                for ((kind, label) in listOf(
                    "advance" to "+ Advance",
                    "bonus" to "+ Bonus",
                    "deduction" to "+ Deduction",
                )) {
                    RowBtn(label, tag = "crew-addline-" + kind) {
                        openLineDialog(onDialog, kind, j, activeWorkers)
                    }
                }
            }
        }
    }

    if (lines.isEmpty()) {
        item {
            Text(
                text = "No advances, bonuses or deductions on this job.",
                color = g.muted,
                fontSize = 13.sp,
            )
        }
    }

    // Item keys must be unique within the lazy list. The "l" prefix keeps line keys apart from the
    // "s"-prefixed settle-card keys.
    items(
        items = lines,
        key = { line -> "l" + line["id"] },
    ) { line ->
        CrewLineRow(line, workerById, canEdit, money) {
            // Editing reuses the Line dialog with the line's own kind and the line itself. The
            // worker list holds the line's worker, or is empty when that worker is not in
            // workerById.
            onDialog(CrewDlg.Line(line["kind"].toString(), null, listOfNotNull(workerById[long(line["worker_id"])]), line))
        }
    }
}
