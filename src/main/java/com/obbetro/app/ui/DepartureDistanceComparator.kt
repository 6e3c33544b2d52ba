package com.obbetro.app.ui

import kotlin.math.abs

/** Orders events by their distance from depPos: abs(pos - depPos). */
class DepartureDistanceComparator(
    private val depPos: Int,
) : Comparator<TravelParse.Ev> {
    /**
     * Closest first; e.g. depPos 50: pos 47 (distance 3) before pos 55 (5).
     */
    override fun compare(
        a: TravelParse.Ev,
        b: TravelParse.Ev,
    ): Int = compareValues(abs(a.pos - depPos), abs(b.pos - depPos))
}
