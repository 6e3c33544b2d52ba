package com.obbetro.app.ui

import kotlin.comparisons.compareValues

/**
 * Orders report categories by spend, biggest first.
 */
class RoadReportTabSpentComparator : Comparator<RReportCat> {
    /**
     * Swapping the arguments gives descending order by spend.
     */
    override fun compare(first: RReportCat, second: RReportCat): Int =
        compareValues(second.spent, first.spent)
}
