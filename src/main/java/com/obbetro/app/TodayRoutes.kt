package com.obbetro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.obbetro.app.ui.Ctx
import com.obbetro.app.ui.Screen

/** Today: what is due, and what was left from earlier. */
@Composable
internal fun MainActivity.TodayRoute(c: Ctx) { Missing(Screen.Today) }

/** Search across lists and items. */
@Composable
internal fun MainActivity.SearchRoute(c: Ctx) { Missing(Screen.Search) }

/** A list's history: browse the hours, preview, restore. */
@Composable
internal fun MainActivity.HistoryRoute(c: Ctx, id: Long) { Missing(Screen.History(id)) }
