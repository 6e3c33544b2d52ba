package com.obbetro.app.ui

// Orders by the larger of second and third, descending.
class BudgetMiniComparator<T> : Comparator<Triple<*, Number, Number>> {
    /**
     * Arguments are swapped for descending order; (x,5,9) sorts before (y,7,3).
     */
    override fun compare(o: Triple<*, Number, Number>, o1: Triple<*, Number, Number>): Int = compareValues(o1.second.toLong().coerceAtLeast(o1.third.toLong()), o.second.toLong().coerceAtLeast(o.third.toLong()))
}
