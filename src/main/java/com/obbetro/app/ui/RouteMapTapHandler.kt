package com.obbetro.app.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Manual pin hit-testing for the map: a tap within [hit] px of the nearest tappable pin fires [onPin];
 * anything else is ignored.
 */
internal class RouteMapTapHandler(
    private val view: Rect,
    private val pins: List<MapPin>,
    private val canvasState: MutableState<Size>,
    private val focus: String?,
    private val pts: List<Offset>,
    private val hit: Float,
    private val onPin: (Long) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { tap ->
            val t = fitView(view, canvasState.value)
            // pins and pts are indexed in parallel, so pts needs an entry for every pin index.
            val near = pins.indices
                .filter { focus == null || pins[it].region.equals(focus, true) }   // only tappable markers hit
                .map { it to (t.toScreen(pts[it]) - tap).getDistance() }
                .filter { it.second <= hit }
                .minByOrNull { it.second }
            if (near != null) onPin(pins[near.first].id)
        }
    }
}
