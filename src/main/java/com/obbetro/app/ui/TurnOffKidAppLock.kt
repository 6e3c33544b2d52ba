/*
 * Sends DELETE to child m's app-lock path, then dismisses and passes a note that the lock is off.
 */
package com.obbetro.app.ui

internal suspend fun turnOffKidAppLock(
    c: Ctx,
    m: Map<String, Any?>,
    onDismiss: () -> Unit,
    name: String,
) {
    val path = "/api/users/${m["id"]}/app-lock"
    c.w("DELETE", path)
    onDismiss()
    c.note("App Lock is off for $name")
}
