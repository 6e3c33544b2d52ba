/*
 * Saves a worker's rate: fix mode patches the current rate's amount, and every other case posts a
 * new rate starting at from.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState

import com.obbetro.shared.J

internal class CrewRateFormSave(
    private val curR: Map<String, Any?>?,
    private val c: Ctx,
    private val listId: Long,
    private val w: Map<String, Any?>,
    private val mode: MutableState<String>,
    private val amt: MutableState<String>,
    private val from: MutableState<String>,
) {
    suspend operator fun invoke() {
        // Fix mode without a current rate still posts a new one.
        if (mode.value == "fix" && curR != null)
            c.w("PATCH", "/api/lists/$listId/crew/workers/${w["id"]}/rates/${curR["id"]}", J.obj("rate" to amt.value))
        else
            c.w("POST", "/api/lists/$listId/crew/workers/${w["id"]}/rates", J.obj("rate" to amt.value, "from_date" to from.value))
    }
}
