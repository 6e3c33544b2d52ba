package com.obbetro.app

import com.obbetro.shared.J
import com.obbetro.shared.truthy

internal class PinList(
    private val activity: MainActivity,
    private val id: Long,
    private val listPin: Map<String, Any?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The pin is marked shared only when the list is both shared and mine.
        activity.w("POST", "/api/pins", J.obj("kind" to "list", "ref_id" to id, "shared" to (truthy(listPin["shared"]) && truthy(listPin["mine"]))))
        activity.tick.intValue++
    }
}
