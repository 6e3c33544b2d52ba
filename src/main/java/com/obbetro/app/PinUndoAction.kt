/*
 * Re-pins a section as a section pin when an unpin is undone.
 */
package com.obbetro.app

import com.obbetro.shared.J
import com.obbetro.shared.truthy

class PinUndoAction(
    private val activity: MainActivity,
    private val section: Map<String, Any?>,
    private val cur: Map<String, Any?>,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // The pin is posted as shared only when the earlier state in cur was both shared and mine.
        activity.w("POST", "/api/pins", J.obj(
            "kind" to "section", "ref_id" to section["id"],
            "shared" to (truthy(cur["shared"]) && truthy(cur["mine"]))))
    }
}
