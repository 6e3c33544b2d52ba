package com.obbetro.app.ui

/** Deletes a trip expense, then offers an undo that restores it. */
internal fun deleteExpense(ctx: Ctx, e: RExpense) {
    ctx.act {
        RoadApi.deleteExpense(ctx, e.id)
        ctx.undo("Expense deleted", restoreExpenseAction(ctx, e))
    }
}
