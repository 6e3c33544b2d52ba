package com.obbetro.app

import androidx.compose.runtime.Composable
import com.obbetro.app.ui.Ctx

/** One list, drawn by the screen of its kind. */
@Composable
internal fun MainActivity.ListRoute(c: Ctx, id: Long) { Missing(com.obbetro.app.ui.Screen.ListS(id)) }
