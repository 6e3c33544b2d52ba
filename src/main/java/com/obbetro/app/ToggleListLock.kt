/*
 * Sends the inverted lock_on value to the server with PUT, then shows a note naming the new lock
 * state.
 */
package com.obbetro.app

import com.obbetro.shared.J
import com.obbetro.shared.truthy

// Flips the list's lock-on-open setting.
internal suspend fun MainActivity.toggleListLock(l: Map<String, Any?>) {
    val after = !truthy(l["lock_on"])
    w("PUT", "/api/lists/${l["id"]}/lock", J.obj("on" to after))
    note(if (after) "Locked. It opens with your Vault." else "Lock is off for this list")
}
