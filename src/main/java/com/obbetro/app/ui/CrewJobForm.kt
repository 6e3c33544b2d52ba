/*
 * Shows a dialog that creates a new crew job or edits an existing one, seeding remembered state
 * from the existing job's map or from the defaults passed in. CrewJobFormContent edits that state,
 * and CrewAsk's confirm button calls save(). save() checks the fields, builds a JSON body and
 * sends it through crewSaveJob. Any error goes into formError; a null error closes the dialog.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obbetro.shared.J
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.s
import com.obbetro.shared.truthy

// ─── job form ─────────────────────────────────────────────────────────────────

@Composable
internal fun CrewJobForm(
    ctx: Ctx, listId: Long, existing: Map<String, Any?>?,
    crew: List<Map<String, Any?>>, defStart: String, jobCurrencies: List<String>, defCurrency: String,
    persist: (Map<String, Any?>) -> String, onDismiss: () -> Unit, onSaved: (Long?) -> Unit,
) {
    val palette = LocalPalette.current
    // For an edit, the currency comes from persist applied to the existing job; a new job uses
    // defCurrency.
    val editCurrency = existing?.let { persist(it) } ?: defCurrency
    // The edited job's currency is appended only when there is already a choice. For example,
    // [EUR, USD] with GBP gives [EUR, USD, GBP], while [EUR] with GBP stays [EUR].
    val currencyOptions = if (jobCurrencies.size > 1 && editCurrency !in jobCurrencies) {
        jobCurrencies + editCurrency
    } else {
        jobCurrencies
    }
    val pickCurrency = currencyOptions.size > 1
    // A missing payments_count counts as zero, so the job is treated as having no payments.
    val hasPayments = existing != null && (long_(existing["payments_count"]) ?: 0L) > 0L
    // remember keeps these values across recompositions, so they are seeded from existing only on
    // first composition.
    val currency = remember { mutableStateOf(editCurrency) }
    val name = remember { mutableStateOf(s(existing?.get("name")) ?: "") }
    val startDate = remember { mutableStateOf(s(existing?.get("start_date")) ?: defStart) }
    val targetDate = remember { mutableStateOf(s(existing?.get("target_date"))) }
    val note = remember { mutableStateOf(s(existing?.get("note")) ?: "") }
    val initialWorkers: Set<Long> = a(existing?.get("worker_ids"))?.mapNotNull { long_(it) }?.toSet() ?: emptySet()
    // Archived workers are listed only when they are already on the job, so an edit can keep them.
    val listedWorkers = crew.filter { !truthy(it["archived"]) || (long_(it["id"]) in initialWorkers) }
    val workerIds = remember {
        mutableStateOf(
            when {
                existing != null -> initialWorkers
                // A fresh job starts with its crew chosen when there is exactly one worker to pick.
                listedWorkers.size == 1 -> setOf(long_(listedWorkers[0]["id"]) ?: 0L)
                else -> emptySet()
            },
        )
    }
    var extraCurrency by remember { mutableStateOf("") }
    val search = remember { mutableStateOf("") }
    val formError = remember { mutableStateOf<String?>(null) }

    fun save() {
        // The date order is checked before the name, so that error is shown even when the name is
        // also blank.
        if (targetDate.value != null && targetDate.value!! < startDate.value) {
            formError.value = "The finish date is before the start"
            return
        }
        if (name.value.isBlank()) {
            formError.value = "Give the job a name"
            return
        }
        val body = J.obj(
            "name" to name.value.trim(),
            "start_date" to startDate.value,
            "target_date" to targetDate.value,
            "note" to note.value,
            "worker_ids" to workerIds.value.toMutableList(),
        )
        // Currency is fixed once a job has payments.
        if (pickCurrency && !hasPayments) body["currency"] = currency.value
        ctx.tryAct({ err ->
            formError.value = err
            // The callback also runs on success with a null error, which clears formError and
            // closes the dialog.
            if (err == null) onDismiss()
        }) {
            // A new job is created by POST, an existing one is patched; onSaved gets the saved id.
            crewSaveJob(existing, ctx, listId, body, onSaved)
        }

    }
    CrewAsk(
        title = if (existing == null) "New Job" else "Edit Job",
        onDismiss = onDismiss,
        if (existing == null) "Create" else "Save",
        onOk = { save() },
    ) {
        // The content receives the state holders themselves, so its edits are what save() reads.
        CrewJobFormContent(
            pickCurrency, palette, hasPayments, currencyOptions, listedWorkers,
            name, startDate, targetDate, currency, search, workerIds, note, formError,
        )
    }
}
