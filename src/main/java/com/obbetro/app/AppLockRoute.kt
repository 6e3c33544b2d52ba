package com.obbetro.app

import androidx.compose.runtime.Composable
import com.obbetro.app.ui.AppLockGate
import com.obbetro.app.ui.AppLockSettingsScreen
import com.obbetro.app.ui.Ctx

/** The app-lock settings page. */
@Composable
internal fun MainActivity.AppLockRoute(c: Ctx) { AppLockSettingsScreen(c, app.appLock) }

/** The whole-app lock, shown over everything while [AppLock.locked]. */
@Composable
internal fun MainActivity.AppLockOver() { AppLockGate(app.appLock, this) }
