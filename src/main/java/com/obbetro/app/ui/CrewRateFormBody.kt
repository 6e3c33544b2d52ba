/*
 * Compose UI for crew dialogs: a rate form body that reads and writes MutableState holders owned
 * by its caller, a remove dialog that picks delete, archive or a blocking notice from an info map,
 * and a currency picker. The remove actions close the dialog first and then hand the work to
 * ctx.act.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import com.obbetro.shared.long_
import com.obbetro.shared.s
import com.obbetro.shared.truthy

// Body of the rate dialog: the current rate, the "new rate from a date" / "fix" choice,
// the amount, the start date for a new rate, an explanation and the form error.
@Composable
internal fun CrewRateFormBody(
    w: Map<String, Any?>,
    cur: String,
    palette: Palette,
    editing: Map<String, Any?>?,
    warn: Map<String, Any?>?,
    fix: String,
    hint: String,
    rMode: MutableState<String>,
    rRate: MutableState<String>,
    rFrom: MutableState<String>,
    rError: MutableState<String?>,
    crewAsk: ColumnScope,
) {
    // When long_ yields null, the sentence is built from a rate of 0 rather than failing.
    val rate = w["rate"].long_() ?: 0L
    Text(
        "${w["name"]} is at ${crewRateText(rate, w, cur)}.",
        color = palette.muted,
        fontSize = 13.sp
    )
    // The new-or-fix choice shows only when adding a rate against a warning. Otherwise rMode keeps
    // whatever the caller set, and the date box and the explanation below still follow it.
    if (editing == null && warn != null) {
        Picks {
            Pick(
                "New Rate from a Date",
                rMode.value == "new",
                testTag = "crew-ratenew",
                onClick = { rMode.value = "new" })
            // The label shows the warned rate from warn's cents, or 0 when that entry is missing.
            Pick(
                "It Was Wrong: Fix ${CrewMath.money(warn["cents"].long_() ?: 0L, cur)}",
                rMode.value == "fix",
                testTag = "crew-ratefix",
                onClick = { rMode.value = "fix" })
        }
    }
    // While editing, the label gains a "Correct" prefix, so fix "Day Rate" reads "Correct Day Rate
    // (sym)". Typed text goes straight into rRate unchecked.
    CrewField(
        rRate.value,
        { rRate.value = it },
        "${if (editing != null) "Correct $fix" else fix} (${CrewMath.moneySym(cur)})",
        placeholder = "0.00",
        keyboard = KeyboardType.Decimal,
        testTag = "crew-rateamt"
    )
    // A start date matters only for a new rate. A null pick keeps the previous date instead of
    // clearing it.
    if (rMode.value == "new") {
        CrewDateBox(
            "Starting",
            rFrom.value,
            Modifier.fillMaxWidth(),
            "crew-ratefrom",
            onPick = { rFrom.value = it ?: rFrom.value })
    }
    // warn?.get keeps this safe when rMode is "fix" but warn is null, such as while editing; the
    // amount then shows as 0.
    Text(
        if (rMode.value == "fix")
            "Fixes the ${CrewMath.money(warn?.get("cents").long_() ?: 0L, cur)} Rate$hint: Every Unpaid Day at That Rate is Counted Again at the New Amount. If a Job at This Rate is Already Paid, Tap Undo Paid on That Job First."
        else
            "The New Rate Counts from the Date You Pick; Days Before it Keep the Old Rate.",
        color = palette.muted,
        fontSize = 12.sp
    )
    // Only shows rError; whatever sets it lives with the caller.
    FormError(rError.value)
}

// Remove a worker: one without any records is deleted; otherwise the dialog explains why
// and offers to archive, unless an unpaid amount has to be settled first.
@Composable
internal fun CrewRemove(
    ctx: Ctx, listId: Long, w: Map<String, Any?>, info: Map<String, Any?>, onDismiss: () -> Unit,
    onDeleted: () -> Unit,
) {
    val palette = LocalPalette.current
    // info decides the path. Only a truthy can_delete allows a real delete.
    if (info["can_delete"].truthy()) {
        CrewAsk(
            "Remove ${w["name"]}?", onDismiss, "Remove Worker", danger = true,
            onOk = {
                onDismiss()
                ctx.act({
                    CrewRemoveAction(ctx, listId, w, onDeleted)()
                })
            },
            body = {
                Text(
                    "${w["name"]} has no days, payments, advances, bonuses or deductions, so they are deleted for good. History keeps a note.",
                    color = palette.muted
                )
            })
    } else {
        // A non-null unpaid text blocks archiving. The button reads OK, there is no Cancel, and
        // pressing it only closes the dialog.
        val unpaid = info["unpaid"].s()
        CrewAsk(
            "Can't Delete ${w["name"]}", onDismiss,
            if (unpaid != null) "OK" else "Archive Worker",
            dismiss = if (unpaid != null) null else "Cancel", onOk = {
                onDismiss()
                if (unpaid == null) ctx.act({
                    // Reached only when nothing is unpaid, so the worker is archived rather than
                    // deleted.
                    archiveCrewWorker(ctx, listId, w)
                })
            },
            body = {
                Text(
                    "${info["has"]}, so they can't be deleted: those records stay for your history and totals.",
                    color = palette.text
                )
                Text(
                    (if (unpaid != null) "$unpaid. Pay or clear that first, then archive."
                    else "Archive hides ${w["name"]} from the day roster, Add Worker and Edit Job. Their days, payments and totals stay, and Restore brings them back."),
                    color = palette.muted
                )
            })
    }
}

/**
 * Opens a currency dialog with no confirm label and leaves the choice and its saving to
 * CrewCurrencyPickBody.
 */
@Composable
internal fun CrewCurrencyPick(ctx: Ctx, listId: Long, current: String?, onDismiss: () -> Unit) {
    val palette = LocalPalette.current
    // The selection starts empty and survives recomposition. The same holder is shared with the
    // body, which receives the body lambda's receiver as its scope.
    val sel = remember { mutableStateOf("") }
    CrewAsk(
        "Currency for This List", onDismiss, null,
        body = {
            CrewCurrencyPickBody(
                palette,
                onDismiss,
                ctx,
                listId,
                current,
                sel,
                scope = this
            )
        })
}
