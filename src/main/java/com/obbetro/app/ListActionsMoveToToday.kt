/*
 * Asks the server to move a list's items to Today through its rollover endpoint and reports how
 * many moved.
 */
package com.obbetro.app

import com.obbetro.shared.J
import com.obbetro.shared.long_

class ListActionsMoveToToday(
    private val activity: MainActivity,
    private val listId: Long
) {
    @Suppress("UNCHECKED_CAST")
    suspend fun execute() {
        val result = activity.w("POST", "/api/lists/$listId/rollover",
            J.obj("action" to "move")) as Map<String, Any?>
        // The reply is cast unchecked to a map, and a null count from long_ shows as 0.
        val n = long_(result["moved"])
        activity.note("Moved ${n ?: 0L} to Today")
    }
}
