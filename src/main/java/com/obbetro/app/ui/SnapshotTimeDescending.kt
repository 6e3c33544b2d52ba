package com.obbetro.app.ui

import com.obbetro.shared.long_

/** Newest snapshot first: compares the `t` instant of each map descending (missing → 0). */
internal class SnapshotTimeDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Reading b's instant into at reverses the order, so larger instants sort first.
        val at = (b as Map<*, *>)["t"].long_() ?: 0L
        val bt = (a as Map<*, *>)["t"].long_() ?: 0L
        return compareValues(at, bt)
    }
}
