/*
 * Orders entries by numeric "position", using 0.0 whenever no number comes back.
 */
package com.obbetro.shared

class OfflineMoveSectionLocalComparator : Comparator<Any?> {

    override fun compare(a: Any?, b: Any?): Int = compareValues(
        num(o(a)?.get("position")) ?: 0.0,
        num(o(b)?.get("position")) ?: 0.0,
    )
}
