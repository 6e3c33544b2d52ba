/*
 * Wraps another comparator and breaks its ties by at, earliest first.
 */
package com.obbetro.app.ui

/** Ties of [previous] go by earliest time. */
class ThenByAtComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previous.compare(a, b)
        // Nonzero previous results win; only ties compare at.
        return if (previousCompare != 0) previousCompare else compareValues((a as CdRules.Row).n.at, (b as CdRules.Row).n.at)
    }
}
