package com.obbetro.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

// Tracks the rects of draggable rows and the key currently being dragged.
class DragHost(
    val vertical: Boolean = true,
    val longPress: Boolean = false,
    val rowOf: (String) -> String = { it }, // maps a dragged key to its row key
) {
    // Observable map, so row changes recompose readers; grips is a plain map and does not.
    internal val rows = mutableStateMapOf<String, Rect>()
    internal val grips = mutableMapOf<String, Rect>()
    internal var self = Rect.Zero
    // Key currently being dragged, if any.
    var dragging by mutableStateOf<String?>(null)
        // Only this module may set or clear the drag.
        internal set
    internal var finger by mutableFloatStateOf(0f)
    internal var grab = 0f
    // Row key of the dragged key.
    val lifted: String? get() = dragging?.let(rowOf)

    // Rows whose key starts with any prefix, sorted by their start along the drag axis.
    fun ordered(vararg prefix: String) = rows.entries
        .filter { e -> prefix.any { e.key.startsWith(it) } }
        .map { it.key to (if (vertical) it.value.top..it.value.bottom else it.value.left..it.value.right) }
        .sortedBy { it.second.start }

    // Null when no row is registered under key.
    fun rect(key: String) = rows[key]
}
