package com.obbetro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.obbetro.app.ui.Ctx
import com.obbetro.app.ui.Screen

/** Saved notes and links. */
@Composable
internal fun MainActivity.NotesRoute(c: Ctx) { Missing(Screen.Notes) }

/** List templates. */
@Composable
internal fun MainActivity.TemplatesRoute(c: Ctx) { Missing(Screen.Templates) }
