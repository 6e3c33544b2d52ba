package com.obbetro.app.ui

/** Ties of [previous] go by the event's name. */
class ThenByNameComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previous.compare(a, b)
        // A missing name becomes the text "null"; the comparison is case-sensitive.
        return if (previousCompare != 0) previousCompare else compareValues((a as CdRules.Row).ev["name"].toString(), (b as CdRules.Row).ev["name"].toString())
    }
}
