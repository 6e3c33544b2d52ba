package com.obbetro.shared

// Orders entries by their rank within the wanted id order.
class OfflineApplyOrderLocalComparator(
    private val want: List<Any?>,
    private val rank: (List<Any?>, Any?) -> Double,
) : Comparator<Any?> {

    /**
     * Lower rank sorts first; each entry's id comes from Offline.idOf.
     */
    override fun compare(a: Any?, b: Any?): Int = compareValues(
        rank(want, Offline.idOf(a)),
        rank(want, Offline.idOf(b)),
    )
}
