package com.obbetro.app.ui

import com.obbetro.shared.long_

/** Opens the list; for special results it first records the target to jump to
 *  within it. */
internal class SearchOpenSpecialClick(
    private val map: Map<String, Any?>?,
    private val special: Boolean,
    private val item: Map<String, Any?>,
    private val open: (Long) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val listId = long_(map?.get("id")) ?: return
        if (special) {
            // Set before opening, so the target is already pending when the list opens; the page,
            // folder and trip ids may each be null.
            SearchJump.pending.value = SearchJump.Target(
                listId,
                long_(item["page_id"]),
                long_(item["folder_id"]),
                long_(item["trip_id"]),
            )
        }
        open(listId)
    }
}
