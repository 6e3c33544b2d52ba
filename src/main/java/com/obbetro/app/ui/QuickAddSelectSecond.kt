/*
 * Like QuickAddSelectFirst: on invoke, sets selected to long_ of the item's "id" entry.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.shared.long_

internal class QuickAddSelectSecond(
    private val item: Map<String, Any?>,
    private val selected: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() { selected.value = long_(item["id"]) }
}
