/*
 * Sorts date strings nearest-first around a fixed anchor, comparing TravelParse.dayNum values.
 */
package com.obbetro.app.ui

import kotlin.math.abs

/** Orders dates by `abs(dayNum(date) - dayNum(anchor))`. */
class AnchorDistanceComparator(
    private val anchor: String,
) : Comparator<String> {
    /**
     * Dates equally far before and after the anchor compare as equal.
     */
    override fun compare(
        a: String,
        b: String,
    ): Int =
        compareValues(
            abs(TravelParse.dayNum(a) - TravelParse.dayNum(anchor)),
            abs(TravelParse.dayNum(b) - TravelParse.dayNum(anchor)),
        )
}
