/*
 * Sends the server a request to unpin one section, keyed by its id.
 */
package com.obbetro.app

import com.obbetro.shared.J

/** Removes a section's pin. */
internal suspend fun MainActivity.removePinnedSection(s: Map<String, Any?>) {
    // ref_id is null when the map has no id entry.
    w("POST", "/api/pins/remove", J.obj("kind" to "section", "ref_id" to s["id"]))
}
