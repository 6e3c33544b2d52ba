/*
 * Passes the new passcode p to lock.change, then notes the change.
 */
package com.obbetro.app.ui

import com.obbetro.app.AppLock

suspend fun AppLockPasscodeChange(
    lock: AppLock,
    p: String,
    ctx: Ctx,
): Unit {
    lock.change(p)
    ctx.note("Passcode Changed")
}
