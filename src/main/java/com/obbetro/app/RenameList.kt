/*
 * Patches list id with a new name and then notes the rename.
 */
package com.obbetro.app

import com.obbetro.shared.J

internal class RenameList(
    private val activity: MainActivity,
    private val id: Long,
    private val name: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        run {
            activity.w("PATCH", "/api/lists/$id", J.obj("name" to name))
            // Reached only if w returned without throwing.
            activity.note("Renamed")
        }
    }
}
