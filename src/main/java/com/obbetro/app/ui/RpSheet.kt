/*
 * Closed set of variants: argument-free ones are singleton objects and the rest are data classes
 * carrying their inputs, so a when over RpSheet can cover every case without an else.
 */
package com.obbetro.app.ui

sealed class RpSheet {
    data class Checkin(val sel: Long? = null) : RpSheet()
    object Goal : RpSheet()
    object Trips : RpSheet()
    object AddRegion : RpSheet()
    data class AddStop(val region: String? = null, val day: String? = null, val edit: RStop? = null) : RpSheet()
    /**
     * lat and lng have no defaults, so callers must pass them even when null; only noGeo is
     * optional.
     */
    data class Unplanned(val lat: Double?, val lng: Double?, val noGeo: Boolean = false) : RpSheet()
    data class Stop(val id: Long) : RpSheet()
    data class Expense(val expense: RExpense?, val stopId: Long?) : RpSheet()
    data class Trip(val trip: RTrip?) : RpSheet()
    object Finish : RpSheet()
    data class Highlight(val stopId: Long?) : RpSheet()
    data class CheckedIn(val id: Long, val lat: Double?, val lng: Double?, val acc: Int?) : RpSheet()
}
