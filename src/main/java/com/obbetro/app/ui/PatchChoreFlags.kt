/*
 * Sends one PATCH for the chore whose id is in ch, copying the two toggle states' current values
 * into carry_forward and active.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.shared.J

suspend fun Ctx.patchChoreFlags(
    ch: Map<String, Any?>,
    cfDelegate: MutableState<Boolean>,
    onDelegate: MutableState<Boolean>,
) {
    w("PATCH", "/api/chores/${ch["id"]}", J.obj(
        "carry_forward" to cfDelegate.value,
        "active" to onDelegate.value,
    ))
}
