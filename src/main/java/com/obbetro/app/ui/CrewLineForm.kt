package com.obbetro.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.J
import com.obbetro.shared.long_
import com.obbetro.shared.s
import com.obbetro.shared.truthy

// ===========================================================================
// Add / edit one crew line. An advance may carry a job picked from the open
// ones; other kinds on a new line take the sheet's own job.
// ===========================================================================

@Composable
internal fun CrewLineForm(
    ctx: Ctx,
    listId: Long,
    kind: String,
    job: Map<String, Any?>?,
    workers: List<Map<String, Any?>>,
    line: Map<String, Any?>?,
    jobs: List<Map<String, Any?>>,
    today: String,
    curOf: (Map<String, Any?>) -> String,
    defCur: String,
    onDismiss: () -> Unit,
    confirm: (String, String, String, Boolean, suspend () -> Unit) -> Unit,
) {
    val p = LocalPalette.current
    // A row being edited picks up the worker on it, else the first worker.
    var workerId by remember { mutableStateOf(line?.get("worker_id").long_() ?: workers.firstOrNull()?.get("id").long_()) }
    var amount by remember { mutableStateOf(CrewMath.amountText(line?.get("cents").long_())) }
    // A new row defaults to today.
    var date by remember { mutableStateOf(line?.get("date").s() ?: today) }
    var note by remember { mutableStateOf(line?.get("note").s() ?: "") }
    val openJobs = jobs.filter { !it["closed"].truthy() }.let { open ->
        // the sheet's own job stays listed even when it is closed
        if (job != null && open.none { it["id"].long_() == job["id"].long_() }) listOf(job) + open else open
    }
    // The row's own job wins over the sheet's job.
    var jobIdSeed: Long? = line?.get("job_id").long_()
    if (jobIdSeed == null) jobIdSeed = job?.get("id").long_()
    // The job pill starts selected only when the row or the sheet gives a job. A new advance on a
    // sheet without a job starts on "No job", even though jobId below already points at the first
    // open job.
    var hasJob by remember { mutableStateOf(jobIdSeed != null) }
    // jobId is only a default here; onConfirm sends it just while hasJob is true.
    var jobId by remember { mutableStateOf(jobIdSeed ?: openJobs.firstOrNull()?.get("id").long_()) }
    var err by remember { mutableStateOf<String?>(null) }

    // A line's currency follows its job; without one it falls back to defCur.
    val amountCur = when {
        // An advance with a picked job takes that job's currency.
        kind == "advance" && hasJob && jobId != null -> openJobs.firstOrNull { it["id"].long_() == jobId }?.let(curOf) ?: defCur
        // The sheet's job sets the currency before the row's own job_id. If that job_id matches
        // nothing in jobs, defCur is used.
        job != null -> curOf(job)
        else -> line?.get("job_id").long_()?.let { jid -> jobs.firstOrNull { it["id"].long_() == jid }?.let(curOf) } ?: defCur
    }

    val title = (if (line != null) "Edit " else "") + crewKind(kind)

    CrewAsk(
        title = title,
        onDismiss = onDismiss,
        if (line != null) "Save" else "Add",
        onOk = {
            val body = J.obj("amount" to amount, "date" to date, "note" to note)
            // An advance takes the picked job only when one is chosen and open
            // jobs exist; other kinds on a new line take the sheet's job.
            if (kind == "advance") body["job_id"] = if (hasJob && openJobs.isNotEmpty()) jobId else null
            else if (line == null) body["job_id"] = job?.get("id")
            if (line == null && workerId == null) err = "Pick a worker."
            else ctx.tryAct({ err = it; if (it == null) onDismiss() }) {
                // The picked worker reaches the server only on a new line; edits never put
                // workerId in the body.
                CrewLineFormSave(line, ctx, listId, body, kind, mutableStateOf(workerId ?: 0L))()
            }
        },
        extra = if (line != null) ({
            // The form closes before the delete prompt opens, so the two dialogs never show
            // together. Deletion waits on the confirm callback.
            TextButton({
                onDismiss()
                confirm("Delete This ${crewKind(kind)}?", "History keeps a record of it.", "Delete", true) {
                    CrewLineFormDelete(ctx, listId, line)()
                }
            }, Modifier.testTag("crew-linedel")) { Text("Delete", color = p.danger) }
        }) else null,
    ) {
        CrewField("WORKER") {
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (w in workers) Pill(w["name"].s() ?: "#", workerId == w["id"].long_(), p) { workerId = w["id"].long_() }
            }
        }
        CrewField("AMOUNT") { CrewField(amount, { amount = it }, "Amount (${CrewMath.moneySym(amountCur)})", placeholder = "0.00", kb = KeyboardType.Decimal, tag = "crew-lineamt") }
        CrewField("NOTE") { Field(note, { note = it }, "What was done", action = ImeAction.Done, onDone = {}) }
        if (kind == "advance") CrewField("JOB · OPTIONAL") {
            if (openJobs.isEmpty()) Box(Modifier.border(1.dp, p.edge, Chamfer6).padding(horizontal = 10.dp, vertical = 10.dp)) { Text("No job running.", color = p.inkSub, fontSize = 13.sp, fontFamily = MonoFont) }
            else Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // "No job" appears only when open jobs exist. With none, onConfirm sends a null
                // job_id even if hasJob is still true.
                Pill("No job", !hasJob, p) { hasJob = false }; for (j in openJobs) Pill(j["name"].s() ?: "#", hasJob && j["id"].long_() == jobId, p) { jobId = j["id"].long_(); hasJob = true }
            }
        }
        CrewField("DATE") { CrewDateBox("Date", date, Modifier.fillMaxWidth(), "crew-linedate") { date = it ?: date } }
        err?.let { Text(it, color = p.danger, fontSize = 12.sp, fontFamily = MonoFont) }
    }
}
