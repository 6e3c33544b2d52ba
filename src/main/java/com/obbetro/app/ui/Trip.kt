/*
 * Holds one trip's details and turns them into a JSON map through body(), which hands each leg and
 * booking to its own toJ() by way of the companion helpers.
 */
package com.obbetro.app.ui

import com.obbetro.shared.J

/** A trip. */
data class Trip(
    val id: Long = 0,
    val country: String = "",
    val cities: String = "",
    val arrive: String = "",
    val leave: String? = null,
    val notes: String = "",
    val who: List<String> = emptyList(),
    val legs: List<TLeg> = emptyList(),
    val bookings: List<TBooking> = emptyList(),
    val pending: Boolean = false,
) {
    /** JSON body with legs and bookings converted to JSON objects. */
    fun body(): Map<String, Any?> = J.obj(
        "country" to country, "cities" to cities, "arrive" to arrive, "leave" to leave,
        "notes" to notes, "who" to who.toMutableList(),
        "legs" to legsJ(legs), "bookings" to bookingsJ(bookings),
    )
    companion object {
        // Each helper returns a mutable list, like who.toMutableList() in body(), so every
        // collection placed in the map is mutable.
        fun legsJ(l: List<TLeg>): List<Any?> =
            l.map { f -> f.toJ() }.toMutableList()
        fun bookingsJ(b: List<TBooking>): List<Any?> =
            b.map { t -> t.toJ() }.toMutableList()
    }
}
