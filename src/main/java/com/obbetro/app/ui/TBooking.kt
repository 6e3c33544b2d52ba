/*
 * Holds one booking, with defaults for all fields but id, and converts it to a J object via toJ.
 */
package com.obbetro.app.ui

import com.obbetro.shared.J

/** A booking and its JSON object form. */
data class TBooking(
    val id: String,
    val ref: String = "",
    val with: String = "",
    val mode: String = "total",
    val priceCents: Long? = null,
    val currency: String? = null,
) {
    /**
     * Keys match the property names except priceCents, which becomes "price_cents"; null price or
     * currency values are passed to J.obj unchanged.
     */
    fun toJ() =
        J.obj("id" to id, "ref" to ref, "with" to with, "mode" to mode, "price_cents" to priceCents, "currency" to currency)
}
