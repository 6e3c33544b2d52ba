/*
 * Asks the server to tidy list id and, if anything was tidied, offers an undo.
 */
package com.obbetro.app

import com.obbetro.app.ui.jobjs
import com.obbetro.shared.J

internal class TidyAction(
    private val activity: MainActivity,
    private val id: Long,
) : suspend () -> Unit {
    override suspend fun invoke() {
        run {
            val tidied = jobjs(activity.w("POST", "/api/lists/$id/tidy", J.obj())["tidied"])
            // An empty result skips both the stored lastTidy and the undo offer.
            if (tidied.isNotEmpty()) {
                activity.lastTidy = id to tidied.toMutableList()
                activity.undoFor("Tidied " + tidied.joinToString(", ") { it["name"].toString() }, 10_000) { undoTidy(activity, id, tidied) }
            }
        }
    }
}
