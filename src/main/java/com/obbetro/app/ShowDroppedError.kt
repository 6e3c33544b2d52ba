/*
 * Notes the latest dropped change's error; an empty list shows nothing.
 */
package com.obbetro.app

import androidx.compose.runtime.State
import com.obbetro.shared.Dropped

internal fun MainActivity.showDroppedError(droppedState: State<List<Dropped>>) {
    val d = droppedState.value.lastOrNull() ?: return
    note(
        "Not Saved: " + d.error.ifBlank { "The Server Refused a Change" }
            .replaceFirstChar { it.uppercase() })
}
