package com.obbetro.app.ui

/** Orders price hits by position. */
class PriceHitPosComparator : Comparator<TravelParse.PriceHit> {
    /**
     * Ascending; equal positions return 0, leaving their order to the sort.
     */
    override fun compare(
        a: TravelParse.PriceHit,
        b: TravelParse.PriceHit,
    ): Int = compareValues(a.pos, b.pos)
}
