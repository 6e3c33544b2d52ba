/*
 * Orders parsed events by pos, lowest first.
 */
package com.obbetro.app.ui

class DateEventPosComparator : Comparator<TravelParse.Ev> {
    override fun compare(
        a: TravelParse.Ev,
        b: TravelParse.Ev,
    ): Int = compareValues(a.pos, b.pos)
}
