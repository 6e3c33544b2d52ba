/*
 * Flips a list's pin on the server using the same requests as pinAdd and pinRemove, then shows a
 * message with an undo action.
 */
package com.obbetro.app.ui

import com.obbetro.shared.J

// Each toggle offers the opposite pin action as its undo.
suspend fun pinToggle(ctx: Ctx, pinned: Boolean, listId: Long, nm: String) {
    // pinned is the state before the tap, so false means this call pins the list.
    if (!pinned) {
        ctx.w("POST", "/api/pins", J.obj("kind" to "list", "ref_id" to listId))
        // The undo reuses pinRemove, which refreshes after its request.
        ctx.undo("Pinned $nm. It's at the top of home.") {
            pinRemove(ctx, listId)
        }
    } else {
        ctx.w("POST", "/api/pins/remove", J.obj("kind" to "list", "ref_id" to listId))
        ctx.undo("Unpinned $nm") {
            pinAdd(ctx, listId)
        }
    }
}
