/*
 * Sends the ids to the server by PUT as a user_ids list, then passes "Saved" to note.
 */
package com.obbetro.app

import com.obbetro.shared.J

/** Save the trip recipients. */
suspend fun MainActivity.saveTripRecipients(ids: List<Long>) {
    w("PUT", "/api/me/trip-recipients", J.obj("user_ids" to ids.map { it.toLong() }.toMutableList()))
    note("Saved")
}
