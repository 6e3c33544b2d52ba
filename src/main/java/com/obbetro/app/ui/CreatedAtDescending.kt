/*
 * Orders expenses by createdAt text, highest first; a null timestamp becomes empty and sorts last.
 */
package com.obbetro.app.ui

internal class CreatedAtDescending : Comparator<RExpense> {
    override fun compare(a: RExpense, b: RExpense): Int =
        compareValues(b.createdAt ?: "", a.createdAt ?: "")
}
