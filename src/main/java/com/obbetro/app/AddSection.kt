/*
 * Posts a new section to list id, then notes success.
 */
package com.obbetro.app

import com.obbetro.shared.J

internal class AddSection(
    private val activity: MainActivity,
    private val id: Long,
    private val dt: String?,
    private val name: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        run {
            // A null dt leaves the date key out rather than sending it as null.
            activity.w("POST", "/api/lists/$id/sections", if (dt != null) J.obj("name" to name, "date" to dt) else J.obj("name" to name))
            activity.note("Section added")
        }
    }
}
