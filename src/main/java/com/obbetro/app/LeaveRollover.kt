/*
 * Posts a rollover request with action "leave" for list id, showing no note afterwards.
 */
package com.obbetro.app

import com.obbetro.shared.J

internal class LeaveRollover(
    private val activity: MainActivity,
    private val id: Long,
) : suspend () -> Unit {
    override suspend fun invoke() {
        run {
            activity.w("POST", "/api/lists/$id/rollover", J.obj("action" to "leave"))
        }
    }
}
