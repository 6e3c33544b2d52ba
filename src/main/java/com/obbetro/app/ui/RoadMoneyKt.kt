/*
 * Holds the Compose state accessors for the road expense sheet and the routine that turns the
 * sheet's fields into expense requests. RoadMoneyKt_save checks the input with RoadMoneyRules and
 * sets busy. It then works in the context's coroutine scope, where it either patches an existing
 * expense, adds one shared expense, or adds one expense per traveller in "amt" mode. On success it
 * closes the sheet and reloads RoadStore; on failure it clears busy and shows a toast.
 * RoadMoneyKt_buildBase supplies the fields every request shares, and startPayment flags the pay
 * sheet before launching settlement.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.obbetro.shared.J
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.State

// State readers and writers used by the road expense sheet, and the routine that saves an expense.

private fun RoadMoneyKt_readTitle(title: MutableState<String>): String = title.value

private fun RoadMoneyKt_readCategory(category: MutableState<String>): String = category.value

private fun RoadMoneyKt_readPayer(payer: MutableState<String>): String = payer.value

private fun RoadMoneyKt_readSplit(split: MutableState<List<String>>): List<String> = split.value

private fun RoadMoneyKt_readMode(mode: MutableState<String>): String = mode.value

private fun RoadMoneyKt_readNote(note: MutableState<String>): String = note.value

private fun RoadMoneyKt_readPhotoId(photoId: MutableState<Long?>): Long? = photoId.value

private fun RoadMoneyKt_readStopId(stopId: MutableState<Long?>): Long? = stopId.value

private fun RoadMoneyKt_readBusy(busy: MutableState<Boolean>): Boolean = busy.value

private fun RoadMoneyKt_writeBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

private fun RoadMoneyKt_readFlagA(flagA: MutableState<Boolean>): Boolean = flagA.value

private fun RoadMoneyKt_writeFlagA(flagA: MutableState<Boolean>, value: Boolean) {
    flagA.value = value
}

private fun RoadMoneyKt_readFlagB(flagB: MutableState<Boolean>): Boolean = flagB.value

private fun RoadMoneyKt_writeFlagB(flagB: MutableState<Boolean>, value: Boolean) {
    flagB.value = value
}

/**
 * Builds a new map on each call, so the "amt", "split" and "client_id" entries that callers add
 * with apply never carry over between requests. The note is trimmed and then cut to 200
 * characters, so "  fuel  " is sent as "fuel".
 */
private fun RoadMoneyKt_buildBase(category: MutableState<String>, payer: MutableState<String>, note: MutableState<String>, stopId: MutableState<Long?>, photoId: MutableState<Long?>): MutableMap<String, Any?> =
    J.obj(
        "cat" to RoadMoneyKt_readCategory(category),
        "by_k" to RoadMoneyKt_readPayer(payer),
        "note" to RoadMoneyKt_readNote(note).trim().take(200),
        "stop_id" to RoadMoneyKt_readStopId(stopId),
        "photo_id" to RoadMoneyKt_readPhotoId(photoId),
    )

internal fun RoadMoneyKt_save(cents: Long, amounts: SnapshotStateMap<String, String>, c: Ctx, mode: MutableState<String>, split: MutableState<List<String>>, busy: MutableState<Boolean>, travellers: List<RTraveller>, expense: RExpense?, trip: RTrip, onClose: () -> Unit, category: MutableState<String>, payer: MutableState<String>, note: MutableState<String>, stopId: MutableState<Long?>, photoId: MutableState<Long?>, gid: String) {
    // The current busy value goes to the rules along with mode, total cents, split size and
    // per-traveller amounts. If the rules reject the input, the method returns before busy is set
    // and before any request is sent.
    if (!RoadMoneyRules.valid(
            RoadMoneyKt_readMode(mode),
            cents,
            RoadMoneyKt_readSplit(split).size,
            amounts,
            RoadMoneyKt_readBusy(busy),
        )
    ) {
        return
    }
    // Busy is set before the launch, so it is already true while the requests run. Only the
    // failure path below sets it back to false.
    RoadMoneyKt_writeBusy(busy, true)

    c.scope.launch {
        try {
            // Keeps only travellers whose entered amount converts to more than zero cents, so
            // blank or zero entries get no expense and no share.
            val active = travellers.filter { RoadMoneyRules.toCents(amounts[it.k]) > 0L }
            if (expense != null) {
                // Edit: update the existing expense in place with the total amount.
                RoadApi.patchExpense(
                    c,
                    expense.id,
                    RoadMoneyKt_buildBase(category, payer, note, stopId, photoId).apply {
                        put("amt", cents)
                        // When editing in "amt" mode, the split becomes the keys of the travellers
                        // who have amounts, but "amt" is still the single total in cents. In other
                        // modes the selected split list is sent unchanged.
                        put("split", jarr(*((if (RoadMoneyKt_readMode(mode) == "amt") active.map { it.k } else RoadMoneyKt_readSplit(split)).toTypedArray())))
                    },
                )
            } else if (RoadMoneyKt_readMode(mode) != "amt") {
                // A new expense outside "amt" mode is sent as a single request carrying the full
                // total and the selected split.
                RoadApi.addExpense(
                    c,
                    trip.id,
                    RoadMoneyKt_buildBase(category, payer, note, stopId, photoId).apply {
                        put("amt", cents)
                        put("split", jarr(*RoadMoneyKt_readSplit(split).toTypedArray()))
                    },
                )
            } else {
                // Individual: one expense per traveller with an entered amount, sharing the sheet's
                // group id, so a retry after a partly failed save sends the same client ids again.
                for (t in active) {
                    RoadApi.addExpense(
                        c,
                        trip.id,
                        RoadMoneyKt_buildBase(category, payer, note, stopId, photoId).apply {
                            // Each traveller's expense carries only that traveller's own converted
                            // amount and a split that names only that traveller.
                            put("amt", RoadMoneyRules.toCents(amounts[t.k]))
                            put("split", jarr(t.k))
                            // With gid "g1" and key "k7" the client id is "g1-k7". Longer results
                            // are cut to 64 characters.
                            put("client_id", "$gid-${t.k}".take(64))
                        },
                    )
                }
            }
            // The sheet closes before the store reloads. An exception from the reload still
            // reaches the catch below.
            onClose()
            RoadStore.reload(c)
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine ends normally rather than showing an error
            // toast. In that case busy stays true.
            if (e is CancellationException) throw e
            RoadMoneyKt_writeBusy(busy, false)
            c.toast(c.errText(e))
        }
    }
}

private fun openLink(context: Context, url: String) {
    // Any failure to start the view activity, for example when no app handles the URL, is
    // swallowed. The new-task flag allows a context that is not an activity to start it.
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/**
 * Marks the sheet as paying, then settles the payment in the context's coroutine scope.
 */
private fun startPayment(ctx: Ctx, paying: MutableState<Boolean>, trip: RTrip, settle: RSettle, onMarkPaid: () -> Unit, vpa: String, name: String, amount: String) {
    setPaySheetOpen(paying, true)
    ctx.scope.launch {
        // roadPaySheetSettle returns a function, which is called here with the launched
        // coroutine's scope. The paying state is passed along with the payee details and the
        // amount.
        roadPaySheetSettle(ctx, trip, settle, onMarkPaid, vpa, name, amount, paying)(this)
    }
}

private fun isPaySheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setPaySheetOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setSelectedExpense(state: MutableState<RExpense?>, value: RExpense?) {
    state.value = value
}

private fun setSelectedSettle(state: MutableState<RSettle?>, value: RSettle?) {
    state.value = value
}

private fun currentCount(state: State<Int>): Int = state.value

private fun setExpenseLabel(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setExpenseAmountText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setExpenseNote(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setExpenseTags(state: MutableState<List<String>>, value: List<String>) {
    state.value = value
}

private fun setExpensePayer(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setExpensePlace(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setExpenseDueDate(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun setExpenseSpentAt(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun setSettleSelection(state: MutableState<RSettle?>, value: RSettle) {
    // Unlike setSelectedSettle, this takes a non-null value, so it can choose a settlement but
    // never clear the selection.
    state.value = value
}
