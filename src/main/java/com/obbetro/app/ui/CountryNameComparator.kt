package com.obbetro.app.ui

/**
 * Sorts country rows by name, A→Z.
 */
class CountryNameComparator : Comparator<TravelCore.CountryRow> {
    /**
     * Plain string comparison, case-sensitive: uppercase letters sort before lowercase.
     */
    override fun compare(
        a: TravelCore.CountryRow,
        b: TravelCore.CountryRow,
    ): Int = compareValues(a.name, b.name)
}
