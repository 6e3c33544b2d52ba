/*
 * Holds one flight leg as mostly string fields, with blank-string defaults and "out" as the
 * default journey, plus optional booking, price and time-offset values, and turns the leg into a J
 * object through toJ for serialization.
 */
package com.obbetro.app.ui

import com.obbetro.shared.J

/** One flight leg of a trip. */
data class TLeg(val id: String, val journey: String = "out", val airline: String = "", val flight: String = "", val from: String = "", val to: String = "",
                       val depDate: String = "", val depTime: String = "", val arrDate: String = "", val arrTime: String = "",
                       val aircraft: String = "", val seat: String = "", val cabin: String = "", val bookingId: String? = null,
                       val priceCents: Long? = null, val currency: String? = null,
                       // Departure/arrival offsets; not part of the toJ() payload.
                       val depOff: Long? = null, val arrOff: Long? = null) {
    /**
     * Pairs each property with a snake_case key; bookingId, priceCents and currency are passed to
     * J.obj even when null.
     */
    fun toJ() = J.obj(
        "id" to id, "journey" to journey, "airline" to airline, "flight" to flight, "from" to from, "to" to to,
        "dep_date" to depDate, "dep_time" to depTime, "arr_date" to arrDate, "arr_time" to arrTime,
        "aircraft" to aircraft, "seat" to seat, "cabin" to cabin, "booking_id" to bookingId,
        "price_cents" to priceCents, "currency" to currency,
    )
}
