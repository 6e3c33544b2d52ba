package com.obbetro.app.ui

/** Runs the given action on a swap, then shows a note. */
internal suspend fun shSwapAct(
    c: Ctx,
    w: Map<String, Any?>,
    a: String,
    msg: String,
) {
    // The action name a becomes the final path segment.
    c.w("POST", "/api/shift-swaps/${w["id"]}/$a")
    c.note(msg)
}
