/*
 * Shows a "Mark Paid" sheet for one crew job, either for all workers or for the single worker
 * `only`, and posts the payment. The job loaded so far (`all`) and the day picks per worker
 * (`pick`) drive a second fetch of the pay view (`jv`), which is limited to the picked workers and
 * days. Changing the date reloads the job and re-picks days, keeping the workers picked before.
 * Totals of the amounts handed over are derived from `jv` on each recomposition, and `confirm`
 * sends the date, the selection and those amounts.
 */
package com.obbetro.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.TextUnit
import com.obbetro.shared.J
import com.obbetro.shared.a
import com.obbetro.shared.long
import com.obbetro.shared.o
import com.obbetro.shared.s
import java.util.concurrent.CancellationException

@Composable
internal fun CrewPaySheet(
    ctx: Ctx,
    listId: Long,
    job: Map<String, Any?>,
    byWorker: Map<Long, Map<String, Any?>>,
    today: String,
    only: Long?,
    part: Boolean,
    cur: String,
    onDismiss: () -> Unit,
) {
    val palette = LocalPalette.current
    val jid = job["id"]
    val date = remember { mutableStateOf(today) }
    val all = remember { mutableStateOf(job) }
    // Start with every listed day of each (selected) worker picked.
    val pick = remember {
        mutableStateMapOf<Long, Set<String>>().apply {
            for (s in jobjs(job["settle"])) {
                val wid = long(s["worker_id"]) ?: continue
                if (only == null || wid == only) this[wid] = daysOf(s).toSet()
            }
        }
    }
    // Current pay view: with `only` set, its settle rows start filtered to that worker.
    val jv = remember { mutableStateOf<Map<String, Any?>>(
        if (only == null) job
        else job.toMutableMap().apply {
            this["settle"] = jobjs(this["settle"])
                .filter { long(it["worker_id"]) == only }.toMutableList() })
    }
    val paid = remember { mutableStateMapOf<Long, Boolean>() }
    val givenAmounts = remember { mutableStateMapOf<Long, Any?>() }
    val givenDays = remember { mutableStateMapOf<Long, Any?>() }
    val err = remember { mutableStateOf<String?>(null) }
    // Skips the effect's first run so opening the sheet does not reload the job that was passed
    // in.
    val first = remember { mutableStateOf(true) }
    LaunchedEffect(date.value) {
        if (first.value) { first.value = false; return@LaunchedEffect }
        // Half-typed dates do not start a reload.
        if (!Regex("""^\d{4}-\d{2}-\d{2}$""").matches(date.value)) return@LaunchedEffect
        try {
            val r = ctx.get("/api/lists/$listId/crew/jobs/$jid?upto=${date.value}")
            o((r as Map<*, *>)["job"])?.let {
                // Copied before `reset` clears `pick`, so the workers picked before can still be
                // read.
                val prev = HashMap(pick)
                all.value = it
                reset(pick, only, all, prev)
            }
        } catch (e: Exception) { if (e is CancellationException) throw e; err.value = ctx.errText(e) }
    }
    val startBits = s(job["target_date"])
    val lastPlanned = jobjs(all.value["days"]).maxOfOrNull { it["date"].toString() } ?: ""
    // Decided once, from the values at first composition. With `target_date` set, the job counts
    // as started when that date equals `start_date` or is on or before today; otherwise when no
    // day is planned or the last planned day is on or before today. ISO date strings sort in date
    // order, so string comparison works.
    val startOk = remember { mutableStateOf(
        if (startBits != null) startBits == job["start_date"] || startBits <= today
        else (lastPlanned.isEmpty() || lastPlanned <= today)) }
    val allSettle = jobjs(all.value["settle"])
    // False in single-worker mode, or when any settle worker is missing from `pick` or has a
    // listed day left unpicked.
    val allPicked = only == null && allSettle.all { s ->
        val p = pick[long(s["worker_id"])] ?: return@all false
        daysOf(s).all { it in p }
    }
    // Re-fetch the pay view whenever the selection or the loaded job changes.
    LaunchedEffect(pick.entries.sortedBy { it.key }
        .joinToString(";") { "${it.key}:${it.value.sorted().joinToString(",")}" } +
        "|" + all.value.hashCode()) {
        val sel = selBody(allPicked, allSettle, pick)
        // Nothing picked shows no settle rows; full selection (`workers` absent) reuses the loaded
        // job without a fetch.
        jv.value = if (pick.isEmpty()) all.value.toMutableMap().apply {
            this["settle"] = ArrayList<Any?>() }
        else if (sel["workers"] == null) all.value
        else try {
            val wq = (a(sel["workers"]) ?: emptyList())
                .joinToString(",") { it.toString() }
            val dq = a(sel["days"])?.joinToString(",") { p ->
                "${o(p)?.get("worker_id")}:${o(p)?.get("date")}" }
                ?.let { "&days=$it" }.orEmpty()
            val r = ctx.get("/api/lists/$listId/crew/jobs/$jid" +
                "?upto=${date.value}&workers=$wq$dq")
            // Keeps the previous view when the reply has no job object.
            o((r as Map<*, *>)["job"]) ?: jv.value
        } catch (e: Exception) { if (e is CancellationException) throw e
            err.value = ctx.errText(e); jv.value }
    }
    val settle = jobjs(jv.value["settle"])
    // Chooses whether money is shown with cents, judging from the total and every row's owed and
    // gross amounts.
    val hasCents = CrewMath.hasCents(jv.value["total"],
        settle.map { it["owed"] }, settle.map { it["gross"] })
    fun money(n: Long) = CrewMath.money(n, cur, hasCents)
    var givenSum = 0L
    var overpaid = 0L
    for (s in settle) {
        val wid = long(s["worker_id"])
        // The second argument is true unless the worker is explicitly marked paid.
        val calc = CrewMath.payCalc(s, paid[wid ?: 0L] != true)
        givenOf(givenDays, givenAmounts, paid, s)?.let { g ->
            givenSum += g
            val after = CrewMath.afterGiven(s, calc, g)
            // A negative remainder after the handed amount counts toward `overpaid` by its size.
            if (after < 0L) overpaid += -after
        }
    }
    fun confirm() {
        // Checks the date and start rule, then posts the payment: the picked workers and days (none
        // when all are picked) and what was handed to each; the sheet closes once it is saved.
        if (!Regex("""^\d{4}-\d{2}-\d{2}$""").matches(date.value)) { err.value = "Bad date"; return }
        if (!startOk.value) { err.value = "Job has not started yet"; return }
        val given = J.obj()
        // Keyed by worker id as a string; rows with nothing typed are left out.
        for (s in settle) givenOf(givenDays, givenAmounts, paid, s)?.let { given[s["worker_id"].toString()] = it }
        val body = J.obj("paid_on" to date.value, "given" to given).apply { putAll(selBody(allPicked, allSettle, pick)) }
        // A null error means the save succeeded, so the sheet closes.
        ctx.tryAct({ e -> err.value = e; if (e == null) onDismiss() }) {
            // Without a job id the save is skipped.
            CrewPaySheetSave(ctx, listId, jid ?: return@tryAct, body, only, allSettle, allPicked, job)()
        }
    }
    CrewAsk("Mark Paid", onDismiss, "Mark Paid", onOk = { confirm() }) {
        if (only != null) {
            val s = settle.firstOrNull()
            val wid = long(s?.get("worker_id")) ?: 0L
            val full = payNum(s, "owed") ?: 0L
            // A worker with no switch state yet counts as paid.
            val isPaid = paid[wid] != false
            CrewField(if (isPaid) "Paid" else "Unpaid") {
                androidx.compose.material3.Switch(isPaid, { paid[wid] = it }) }
            if (isPaid) CrewField("Amount (blank = $full)") {
                PayAmt(payNum(s, "payNow"), full) { n -> givenAmounts[wid] = n }
            } else Text(money(full), color = palette.danger,
                fontWeight = FontWeight.Bold, fontSize = TextUnit.Unspecified)
        } else if (givenSum > 0L) {
            Text("Given ${money(givenSum)}" +
                if (overpaid > 0L) " (over by ${money(overpaid)})" else "")
        }
        FormError(err.value)
    }
}

/** The dates of a settle row's days. */
private fun daysOf(s: Map<String, Any?>): List<String> = jobjs(s["days"]).map { it["date"].toString() }

/** After the job reloads, picks every listed day again for the workers picked before ([prev]). */
private fun reset(
    pick: SnapshotStateMap<Long, Set<String>>, only: Long?,
    all: MutableState<Map<String, Any?>>, prev: Map<Long, Set<String>>,
) {
    // Cleared first so workers no longer in the reloaded job drop out.
    pick.clear()
    for (s in jobjs(all.value["settle"])) {
        val wid = long(s["worker_id"]) ?: continue
        // An empty `prev` (nothing was picked) picks every allowed worker again.
        if ((only == null || wid == only) && (prev.isEmpty() || wid in prev)) pick[wid] = daysOf(s).toSet()
    }
}

/**
 * The picked workers and days as query parts: empty when every day is picked, else the picked
 * worker ids and, for workers with some days left out, their picked days.
 */
private fun selBody(allPicked: Boolean, allSettle: List<Map<String, Any?>>, pick: Map<Long, Set<String>>): Map<String, Any?> {
    if (allPicked) return J.obj()
    val days = mutableListOf<Any?>()
    for (s in allSettle) {
        val wid = long(s["worker_id"]) ?: continue
        val p = pick[wid] ?: continue
        // A worker with all days picked appears only in `workers`; one with days 1 and 2 listed
        // but only day 1 picked also adds the pair (worker, day 1).
        if (!daysOf(s).all { it in p }) p.sorted().forEach { days += J.obj("worker_id" to wid, "date" to it) }
    }
    // `days` is null when no worker is partly picked, so the fetch adds no days part.
    return J.obj("workers" to pick.keys.sorted().toMutableList<Any?>(), "days" to days.ifEmpty { null })
}

/** What was handed to the worker of settle row [s]: 0 when marked unpaid, else the typed amount;
 *  null while none is typed. */
private fun givenOf(
    givenDays: Map<Long, Any?>, givenAmounts: Map<Long, Any?>, paid: Map<Long, Boolean>, s: Map<String, Any?>,
): Long? {
    val wid = long(s["worker_id"]) ?: return null
    // Marked unpaid means nothing was handed over, even if an amount was typed.
    if (paid[wid] == false) return 0L
    // A typed amount wins over `givenDays`.
    return long(givenAmounts[wid] ?: givenDays[wid])
}

/** A cents amount of a settle row, or null. */
private fun payNum(s: Map<String, Any?>?, key: String): Long? = long(s?.get(key))

/** Amount field starting from [value] with [full] as its hint; [onChange] gets the typed cents, or
 *  null while blank or unreadable. */
@Composable
private fun PayAmt(value: Long?, full: Long, onChange: (Long?) -> Unit) {
    // Remembered once, so a later change of `value` does not overwrite what the user typed.
    var text by remember { mutableStateOf(CrewMath.amountText(value)) }
    CrewField(text, { text = it; onChange(CrewMath.parseCents(it)) }, "Amount", placeholder = CrewMath.amountText(full),
        kb = KeyboardType.Decimal, tag = "crew-payamt")
}
