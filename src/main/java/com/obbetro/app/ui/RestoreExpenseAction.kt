/*
 * Returns a suspend action that restores the expense by id, then reloads RoadStore.
 */
package com.obbetro.app.ui

internal fun restoreExpenseAction(ctx: Ctx, expense: RExpense): suspend () -> Unit = {
    RoadApi.restoreExpense(ctx, expense.id)
    RoadStore.reload(ctx)
}
