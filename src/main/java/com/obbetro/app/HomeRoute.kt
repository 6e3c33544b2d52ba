package com.obbetro.app

import androidx.compose.runtime.Composable
import com.obbetro.app.ui.Ctx

/** Home: the lists, pins and blocks. */
@Composable
internal fun MainActivity.HomeRoute(c: Ctx) { Missing(com.obbetro.app.ui.Screen.Home) }

/** The Pinned screen. */
@Composable
internal fun MainActivity.PinnedRoute(c: Ctx) { Missing(com.obbetro.app.ui.Screen.Pinned) }

/** The Archived screen. */
@Composable
internal fun MainActivity.ArchivedRoute(c: Ctx) { Missing(com.obbetro.app.ui.Screen.Archived) }
