/*
 * Calls lock.unlock with passcode p, then enableBio; "Fingerprint On" is noted only when enableBio
 * returns true.
 */
package com.obbetro.app.ui

import com.obbetro.app.AppLock

suspend fun AppLockFingerprintOn(
    lock: AppLock,
    p: String,
    ctx: Ctx,
): Unit {
    lock.unlock(p)
    if (lock.enableBio(ctx.activity, p)) {
        ctx.note("Fingerprint On")
    }
}
