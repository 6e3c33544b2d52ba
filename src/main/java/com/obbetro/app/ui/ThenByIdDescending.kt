/*
 * Wraps a comparator and breaks its ties by id, higher id first.
 */
package com.obbetro.app.ui

internal class ThenByIdDescending(
    private val comparator: Comparator<RExpense>,
) : Comparator<RExpense> {
    override fun compare(a: RExpense, b: RExpense): Int {
        val primary = comparator.compare(a, b)
        return if (primary != 0) primary else compareValues(b.id, a.id)
    }
}
