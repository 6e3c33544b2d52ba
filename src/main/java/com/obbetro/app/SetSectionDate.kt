/*
 * Patches one section's date, taking the section id from the map's "id" entry, with no note shown.
 */
package com.obbetro.app

import com.obbetro.shared.J

internal class SetSectionDate(
    private val activity: MainActivity,
    private val section: Map<String, Any?>,
    private val dt: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        run {
            activity.w("PATCH", "/api/sections/${section["id"]}", J.obj("date" to dt))
        }
    }
}
