package com.obbetro.app.ui

/** Orders flight entries by position. */
class FlightHitPosComparator : Comparator<TravelParse.Fl> {
    /**
     * Ascending; equal positions return 0, leaving their order to the sort.
     */
    override fun compare(
        a: TravelParse.Fl,
        b: TravelParse.Fl,
    ): Int = compareValues(a.pos, b.pos)
}
