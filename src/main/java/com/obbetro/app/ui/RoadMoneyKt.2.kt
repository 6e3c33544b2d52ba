package com.obbetro.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.launch

private fun openLink(context: Context, url: String) {
    // Any failure to start the viewer, such as no app handling the URI, is swallowed, so a bad
    // link does nothing instead of crashing.
    runCatching {
        // NEW_TASK lets this start from a non-Activity context, which has no task of its own.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/**
 * Marks the sheet as paying, then settles the payment in the context's coroutine scope.
 */
private fun startPayment(ctx: Ctx, paying: MutableState<Boolean>, trip: RTrip, settle: RSettle, onMarkPaid: () -> Unit, vpa: String, name: String, amount: String) {
    // Set synchronously before launching, so the flag is already true when the coroutine starts.
    setPaySheetOpen(paying, true)
    ctx.scope.launch {
        settlePayment(ctx, trip, settle, onMarkPaid, vpa, name, amount, paying)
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

/**
 * Takes a non-null settle only; unlike setSelectedSettle, this cannot clear the selection.
 */
private fun setSettleSelection(state: MutableState<RSettle?>, value: RSettle) {
    state.value = value
}
