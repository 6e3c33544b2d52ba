package com.obbetro.app.ui

/** Sorts country rows by last, descending; a missing last counts as '' and sorts last. */
class CountryLastDescendingComparator : Comparator<TravelCore.CountryRow> {
    /**
     * b comes before a for descending order, and "" ranks lowest, so missing values come last.
     */
    override fun compare(
        a: TravelCore.CountryRow,
        b: TravelCore.CountryRow,
    ): Int = compareValues(if (b.last != null) b.last!! else "", if (a.last != null) a.last!! else "")
}
