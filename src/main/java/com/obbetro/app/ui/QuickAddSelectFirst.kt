/*
 * Callback that sets selected to the item's "id" entry passed through long_.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.shared.long_

internal class QuickAddSelectFirst(
    private val item: Map<String, Any?>,
    private val selected: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() { selected.value = long_(item["id"]) }
}
