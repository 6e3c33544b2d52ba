package com.obbetro.app.ui

import com.obbetro.app.AppLock

// Turn the app lock off
suspend fun appLockSettingsTurnOff(lock: AppLock, c: Ctx) {
    // The "App Lock Off" note appears only after turnOff returns without throwing.
    lock.turnOff()
    c.note("App Lock Off")
}
