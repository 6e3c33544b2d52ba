/*
 * Two Compose forms for editing a crew worker. CrewWorkerForm binds name, pay-by, rate, phone and
 * note fields to MutableState owned by the caller, and treats a null m as a new worker.
 * CrewRateForm opens a dialog that picks the applying rate, seeds remembered state from it, and on
 * Save runs CrewRateFormSave inside c.tryAct; a null error closes the dialog.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import com.obbetro.shared.TitleCase
import com.obbetro.shared.long_
import com.obbetro.shared.s

@Composable
internal fun ColumnScope.CrewWorkerForm(
    m: Map<String, Any?>?,
    currency: String,
    unsettled: Long,
    linked: Boolean,
    p: Palette,
    name: MutableState<String>,
    payBy: MutableState<String>,
    rate: MutableState<String>,
    phone: MutableState<String>,
    note: MutableState<String>,
    err: MutableState<String?>,
) {
    // The typed text is cut to 60 characters before TitleCase.live gets both the previous and the
    // new text.
    PlainField(name.value, { name.value = TitleCase.live(name.value, it.take(60)) }, "Name", tag = "crew-wname")
    Caps("Pay by")
    Picks {
        // remember keeps the same onClick lambda across recompositions; a tap only writes payBy,
        // which re-selects the Pick.
        val onDay = remember { { payBy.value = "day" } }; Pick("Day", payBy.value == "day", "crew-wpb-day", onClick = onDay)
        val onHour = remember { { payBy.value = "hour" } }; Pick("Hour", payBy.value == "hour", "crew-wpb-hour", onClick = onHour)
    }
    // new workers get a pay-by hint; an existing worker only sees the switch rule when it may switch
    val sub = when {
        m == null -> if (payBy.value == "hour") "You Enter the Hours Each Day They Work." else "One Tap = Full Day; Half Days Too."
        // A linked worker with unpaid days is told to settle them before switching, using "Day"
        // for exactly 1 and "Days" above 1; an unlinked existing worker gets no hint.
        linked -> if (unsettled > 0) "${m["name"]} Has $unsettled Unpaid ${if (unsettled > 1) "Days" else "Day"}. Mark Them Paid (Or Clear Them) First, Then Switch."
        else "From Today ${m["name"]} is Paid ${if (payBy.value == "hour") "By The Hour" else "By The Day"}. Paid Days Keep Their Old Pay."
        else -> ""
    }
    if (sub.isNotEmpty()) {
        Text(sub, color = p.muted, fontSize = 12.sp)
    }
    // the rate is only edited here for a new worker or one that may switch
    if (m == null || linked) {
        // The label and currency symbol follow the current pay-by choice, so switching Day/Hour
        // relabels the same rate text.
        CrewField(rate.value, { rate.value = it }, if (payBy.value == "hour") "Hourly rate (${CrewMath.moneySym(currency)} an hour)" else "Day rate (${CrewMath.moneySym(currency)} a full day)", placeholder = "0.00", kb = KeyboardType.Decimal, tag = "crew-wrate")
    }
    PlainField(phone.value, { phone.value = it.take(30) }, "Phone (optional)", kb = KeyboardType.Phone, tag = "crew-wphone")
    PlainField(note.value, { note.value = it.take(300) }, "Note (optional)", tag = "crew-wnote")
    FormError(err.value)
}

@Composable
internal fun CrewRateForm(
    c: Ctx,
    listId: Long,
    w: Map<String, Any?>,
    fix: Map<String, Any?>?,
    today: String,
    cur: String,
    onDismiss: () -> Unit,
) {
    val p = LocalPalette.current
    val rates = jobjs(w["rates"])
    // the rate in force today, else the latest one
    val applying = fix ?: rates.reversed().firstOrNull { it["from_date"].toString() <= today } ?: rates.lastOrNull()
    val mode = remember { mutableStateOf(if (fix != null) "fix" else "new") }
    // Falls back to the worker's own rate when no applying rate is found or it has no cents.
    val amount = remember { mutableStateOf(CrewMath.amountText(long_(applying?.get("cents")) ?: long_(w["rate"]))) }
    val startDate = remember { mutableStateOf(today) }; val err = remember { mutableStateOf<String?>(null) }
    val rateNoun = if (w["pay_by"] == "hour") "Hourly Rate" else "Day Rate"
    // The suffix is shown only when the applying rate is not the first in the list.
    val appliedFrom = if (applying != null && applying != rates.firstOrNull()) " (From ${CrewMath.fmt(s(applying["from_date"]))})" else ""
    val title = (if (fix != null) "Fix " else "Change ") + rateNoun
    CrewAsk(
        title, onDismiss,
        ok = "Save",
        onOk = {
            c.tryAct({ err.value = it; if (it == null) onDismiss() }) {
                // Fix mode rewrites the applying rate by its id; otherwise a new rate starts from
                // the picked date.
                CrewRateFormSave(applying, c, listId, w, mode, amount, startDate)()
            }
        },
    ) {
        // The current rate, the new-or-fix choice, the amount, the start date and the error.
        CrewRateFormBody(w, cur, p, fix, applying, rateNoun, appliedFrom, mode, amount, startDate, err, this)
    }
}
