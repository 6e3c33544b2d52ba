/*
 * Puts rows flagged today before other rows.
 */
package com.obbetro.app.ui

/** Rows for today come first. */
class TodayFirstComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = run {
        // Today becomes 0 and others 1, so ascending order puts today first.
        val tA = if ((a as CdRules.Row).n.today) 0 else 1
        val tB = if ((b as CdRules.Row).n.today) 0 else 1
        compareValues(tA, tB)
    }
}
