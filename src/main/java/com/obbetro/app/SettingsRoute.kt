package com.obbetro.app

import androidx.compose.runtime.Composable
import com.obbetro.app.ui.Ctx

/** Settings. */
@Composable
internal fun MainActivity.SettingsRoute(c: Ctx) { Missing(com.obbetro.app.ui.Screen.Settings) }
