package com.obbetro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.obbetro.app.ui.Ctx
import com.obbetro.app.ui.Screen

/** The app-lock settings page. */
@Composable
internal fun MainActivity.AppLockRoute(c: Ctx) { Missing(Screen.AppLockS) }
