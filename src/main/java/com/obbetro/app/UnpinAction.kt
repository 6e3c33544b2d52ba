/*
 * Removes a section pin on the server and reports the result to the user.
 */
package com.obbetro.app

import com.obbetro.shared.J
import com.obbetro.shared.s

class UnpinAction(
    private val activity: MainActivity,
    private val section: Map<String, Any?>,
    private val name: String,
    private val cur: Map<String, Any?>,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        val resp = activity.w("POST", "/api/pins/remove",
            J.obj("kind" to "section", "ref_id" to section["id"])) as Map<String, Any?>
        // When s gives a value, the pin stays for everyone, so only a note naming them is shown;
        // otherwise undo re-pins through PinUndoAction using the earlier state in cur.
        val still = s(resp["still_shared"])
        still?.let { activity.note("Still pinned for everyone by $it") }
            ?: activity.undo("Unpinned $name", PinUndoAction(activity, section, cur))
    }
}
