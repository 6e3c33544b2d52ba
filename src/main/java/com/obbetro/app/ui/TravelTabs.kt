package com.obbetro.app.ui

/** The two-tier tab tree: top level (trips/plan/memories) + trips sub-tabs. */
object TravelTabs {
    val TOP = listOf("trips", "plan", "memories")
    val SUB = listOf("trips", "countries", "totals")

    /** Coerce an arbitrary (tab, sub) pair into a valid (top, sub). */
    fun read(
        tab: String?,
        sub: String?,
    ): Pair<String, String> =
        when {
            // A sub-tab name passed as tab goes under trips, and sub is ignored.
            tab == "countries" || tab == "totals" -> "trips" to tab
            // An unknown or null sub falls back to trips; ("plan", "x") gives ("plan", "trips").
            tab in TOP -> tab!! to (sub?.takeIf { it in SUB } ?: "trips")
            else -> "trips" to (sub?.takeIf { it in SUB } ?: "trips")
        }
}
