package com.obbetro.app.ui

import com.obbetro.shared.J

// Patches a stop's details, ignoring any failure.
internal suspend fun checkinPatch(c: Ctx, s: RStop, det: MutableMap<String, Any?>) {
    // Any failure is swallowed; the caller never learns whether the patch landed.
    runCatching { RoadApi.patchStop(c, s.id, J.obj("details" to det)) }
}
