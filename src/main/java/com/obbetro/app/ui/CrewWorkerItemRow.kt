package com.obbetro.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.obbetro.shared.long_
import com.obbetro.shared.truthy

/** One pay line row of a worker, with its job's currency and tap wiring. */
internal class CrewWorkerItemRow(
    private val items: List<Map<String, Any?>>,
    private val jobs: List<Map<String, Any?>>,
    private val W: Map<Long, Map<String, Any?>>,
    private val canWrite: Boolean,
    private val curOf: (Map<String, Any?>) -> String,
    private val defCur: String,
    private val show: (CrewDlg) -> Unit,
    private val w: Map<String, Any?>
) {
    @Composable
    fun LazyItemScope.Content(i: Int) {
        val r = items[i]
        // Jobs are matched by numeric id. With no match, amounts use defCur instead of the job's
        // currency.
        val job = jobs.firstOrNull { it["id"].long_() == r["job_id"].long_() }
        // Editable only when writable, not yet paid and the job isn't closed.
        val paid = canWrite && !r["paid"].truthy() && !job?.get("closed").truthy()
        // Rebuilt only when job, curOf or defCur change, so recompositions reuse one formatter.
        val fmtAmt = remember(job, curOf, defCur) {
            { amount: Long -> CrewMath.money(amount, if (job != null) curOf(job) else defCur) }
        }
        // Keyed on the row and worker, so the dialog opens with current data.
        val openRate = remember(show, r, w) { crewLineAction(show, r, w) }
        CrewLineRow(r, W, paid, fmtAmt, openRate)
    }
}
