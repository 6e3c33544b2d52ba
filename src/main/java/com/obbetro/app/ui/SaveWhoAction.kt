package com.obbetro.app.ui

import com.obbetro.shared.J

/**
 * Save a participants edit: PATCH { who } and report "Saved".
 */
class SaveWhoAction(
    private val ctx: Ctx,
    private val trip: Trip,
    private val who: List<String>,
) {
    suspend operator fun invoke() {
        // The body gets a new mutable copy of the list, not the caller's list.
        ctx.w("PATCH", "/api/vacation/trips/${trip.id}", J.obj("who" to who.toMutableList()))
        ctx.note("Saved")
    }
}
