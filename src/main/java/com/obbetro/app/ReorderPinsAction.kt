/*
 * Computes a new pin order with pinFrontOrder from the current pins and one pin, then PUTs that id
 * list to /api/pins/order.
 */
package com.obbetro.app

import com.obbetro.app.ui.pinFrontOrder
import com.obbetro.shared.J

internal class ReorderPinsAction(
    private val activity: MainActivity,
    private val pins: List<Map<String, Any>>?,
    private val pin: Map<String, Any>,
) : suspend () -> Unit {

    override suspend fun invoke() {
        // A null pins list is treated as empty, so pinFrontOrder still receives the pin to place.
        var j = J.obj("ids" to pinFrontOrder(pins ?: emptyList(), pin).toMutableList())
        activity.w("PUT", "/api/pins/order", j)
    }
}
