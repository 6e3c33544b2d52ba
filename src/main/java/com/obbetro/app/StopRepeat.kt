/*
 * Passes PATCH with a null repeat for chore c to activity.w, then notes it.
 */
package com.obbetro.app

import com.obbetro.shared.J

suspend fun stopRepeat(activity: MainActivity, c: Map<String, Any?>) {
    activity.w("PATCH", "/api/chores/" + c["id"], J.obj("repeat" to null))
    activity.note("Stopped Repeating")
}
