/*
 * Orders entries by "snoozed_until" as text; absent values count as empty and sort first.
 */
package com.obbetro.shared

class OfflineSnoozeSortComparator : Comparator<Any?> {

    override fun compare(a: Any?, b: Any?): Int = compareValues(
        o(a)?.get("snoozed_until")?.toString() ?: "",
        o(b)?.get("snoozed_until")?.toString() ?: "",
    )
}
