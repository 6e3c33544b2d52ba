package com.obbetro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.obbetro.app.ui.Ctx
import com.obbetro.app.ui.Screen
import com.obbetro.app.ui.ShiftsScreen
import com.obbetro.shared.o

/** A shifts list. */
@Composable
internal fun MainActivity.ShiftsRoute(c: Ctx, id: Long, page: Map<String, Any?>, menu: @Composable RowScope.() -> Unit) { ShiftsScreen(c, id, o(page["list"]), menu) }
