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
private fun CrewJobForm(
    ctx: Ctx, listId: Long, existing: Map<String, Any?>?,
    crew: List<Map<String, Any?>>, defStart: String, jobCurrencies: List<String>, defCurrency: String,
    persist: (Map<String, Any?>) -> String, onDismiss: () -> Unit, onSaved: (Long) -> Unit,
) {
    val palette = LocalPalette.current
    val editCurrency = existing?.let { persist(it) } ?: defCurrency
    // An edited job's currency stays selectable even when the list no longer offers it. For
    // example, options GBP and EUR with an edited USD give GBP, EUR and USD. With a single option
    // no picker is shown, so nothing is appended.
    val currencyOptions = if (jobCurrencies.size > 1 && editCurrency !in jobCurrencies) {
        jobCurrencies + editCurrency
    } else {
        jobCurrencies
    }
    val pickCurrency = currencyOptions.size > 1
    // A missing payment count is treated as zero, which leaves the currency editable.
    val hasPayments = existing != null && (long_(existing["payments_count"]) ?: 0L) > 0L
    var currency by remember { mutableStateOf(editCurrency) }
    var name by remember { mutableStateOf(s(existing?.get("name")) ?: "") }
    var startDate by remember { mutableStateOf(s(existing?.get("start_date")) ?: defStart) }
    var targetDate by remember { mutableStateOf(s(existing?.get("target_date"))) }
    var note by remember { mutableStateOf(s(existing?.get("note")) ?: "") }
    // Worker ids that don't read as numbers are dropped.
    val initialWorkers: Set<Long> = a(existing?.get("worker_ids"))?.mapNotNull { long_(it) }?.toSet() ?: emptySet()
    // Archived workers are listed only when they are already on the job, so an edit can keep them.
    val listedWorkers = crew.filter { !truthy(it["archived"]) || (long_(it["id"]) in initialWorkers) }
    var workerIds by remember {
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
    var formError by remember { mutableStateOf<String?>(null) }

    fun save() {
        // The dates are compared as strings. That gives the right order only when both use the
        // same zero-padded, year-first form. This check runs before the name check, so a date
        // error is reported first.
        if (targetDate != null && targetDate!! < startDate) {
            formError = "The finish date is before the start"
            return
        }
        if (name.isBlank()) {
            formError = "Give the job a name"
            return
        }
        val body = J.obj(
            "name" to name.trim(),
            "start_date" to startDate,
            "target_date" to targetDate,
            "note" to note,
            "worker_ids" to workerIds.toMutableList(),
        )
        // Currency is fixed once a job has payments.
        if (pickCurrency && !hasPayments) body["currency"] = currency
        // A null error means success. The form error is cleared and the dialog closes. Otherwise
        // the message is shown and the dialog stays open for another try.
        ctx.tryAct({ err ->
            formError = err
            if (err == null) onDismiss()
        }) {
            if (existing == null) {
                // Only a new job reports its id through onSaved. An update closes the dialog
                // without calling it.
                onSaved(ctx.crewCreateJob(listId, body))
            } else {
                ctx.crewUpdateJob(long_(existing["id"]) ?: 0L, body)
            }
        }
    }
    CrewAsk(
        title = if (existing == null) "New Job" else "Edit Job",
        onDismiss = onDismiss,
        if (existing == null) "Create" else "Save",
        onConfirm = { save() },
    ) {
        val palEtab = palette.etab
        val listVerdana = palette.listVerdana
        LabeledField("Name:") {
            PaperTextField(value = name, onValueChange = { name = it }, placeholder = "e.g. Chadwell Heath", singleLine = true)
        }
        if (pickCurrency) {
            LabeledField("Currency:") {
                // Once payments exist the currency is shown read-only and is left out of the saved
                // body.
                if (hasPayments) {
                    Text(currency, fontFamily = PaperSerif, fontSize = MaterialTheme.typography.bodySmall.fontSize)
                } else {
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        currencyOptions.forEach { code ->
                            val selected = code == currency
                            Text(
                                text = code,
                                modifier = Modifier.clickable { currency = code }.then(if (selected) Modifier.paperBorder(palette, palEtab + 1, width = 2.dp) else Modifier).padding(horizontal = 5.dp, vertical = 1.dp),
                                fontFamily = PaperSerif, fontSize = listVerdana, fontWeight = if (selected) FontWeight.Bold else null,
                            )
                        }
                    }
                }
            }
        }
        LabeledField("Start date:") {
            // The start date is required, so a cleared pick is ignored. The target date below may
            // be cleared to null.
            DatePickerRow(date = startDate, min = null, onChange = { if (it != null) startDate = it })
        }
        LabeledField("Target finish:") {
            // The picker won't offer a finish earlier than the start, but save still checks,
            // because the start can be moved later afterwards.
            DatePickerRow(date = targetDate, min = startDate, onChange = { targetDate = it })
        }
        LabeledField("Note:") {
            PaperTextField(value = note, onValueChange = { note = it }, multiline = true)
        }
        LineText("Workers:")
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            listedWorkers.forEach { w ->
                val id = long_(w["id"])
                val selected = id in workerIds
                Text(
                    text = (s(w["name"]) ?: "") + if (truthy(w["archived"])) " (stale)" else "",
                    modifier = Modifier.clickable { if (id != null) workerIds = if (selected) (workerIds - id).toSet() else (workerIds + id).toSet() }
                        .then(if (selected) Modifier.paperBorder(palette, palEtab + 1, width = 2.dp) else Modifier).padding(horizontal = 5.dp, vertical = 1.dp),
                    fontFamily = PaperSerif, fontSize = listVerdana, fontWeight = if (selected) FontWeight.Bold else null,
                )
            }
        }
        formError?.let { ErrorBlock(it) }
    }
}
