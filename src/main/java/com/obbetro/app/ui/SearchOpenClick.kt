package com.obbetro.app.ui

import com.obbetro.shared.long_

/** Opens the list whose id the map holds, if it has one. */
internal class SearchOpenClick(
    private val map: Map<String, Any?>?,
    private val open: (Long) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Does nothing when the map is null or yields no id.
        val id = long_(map?.get("id")) ?: return
        open(id)
    }
}
