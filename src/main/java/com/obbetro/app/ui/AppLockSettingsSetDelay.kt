package com.obbetro.app.ui

import com.obbetro.app.AppLock

// Change the lock delay
suspend fun appLockSettingsSetDelay(lock: AppLock, sec: Int) { lock.setDelay(sec) }
