/*
 * Reorders stop rows by long-press dragging. Drag start marks this stop in dragId and zeroes dy,
 * and each move adds its vertical change to dy. On release, dy becomes a target index, the ord
 * values are updated in RoadStore, and patchStopOrder is launched. dragId and dy are shared
 * Compose state, so both end and cancel reset them.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

internal class StopDragHandler(
    private val stop: RStop,
    private val plan: RpPlan,
    private val dragId: MutableState<Long?>,
    private val dy: MutableFloatState,
    private val ctx: Ctx,
    private val ids: State<List<Long>>,
    private val rowH: MutableIntState,
) : androidx.compose.ui.input.pointer.PointerInputEventHandler {
    override suspend fun androidx.compose.ui.input.pointer.PointerInputScope.invoke() {
        detectDragGesturesAfterLongPress(onDragStart = { dragId.value = stop.id; dy.floatValue = 0f; plan.haptic() }, onDrag = { c, a -> c.consume(); dy.floatValue += a.y }, onDragEnd = {
            val n = ids.value
            val from = n.indexOf(stop.id)
            val to = (from + (dy.floatValue / maxOf(1, rowH.intValue)).roundToInt()).coerceIn(0, n.lastIndex)
            dragId.value = null; dy.floatValue = 0f
            val map = RoadStore.full.value?.stops ?: emptyList()
            val updates = RoadPlanMath.reorder(n, { id -> map.find { it.id == id }?.ord ?: 0.0 }, from, to)
            if (updates.isNotEmpty()) { updates.forEach { (id, newOrd) -> map.find { it.id == id }?.let { RoadStore.patchStop(it.copy(ord = newOrd)) } }; ctx.scope.launch { patchStopOrder(updates, ctx) } }
        }, onDragCancel = { dragId.value = null; dy.floatValue = 0f })
    }
}
