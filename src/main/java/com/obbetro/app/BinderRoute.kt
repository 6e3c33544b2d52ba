package com.obbetro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.obbetro.app.ui.Ctx
import com.obbetro.app.ui.Screen

/** A binder list: folders and info pages. */
@Composable
internal fun MainActivity.BinderRoute(c: Ctx, id: Long, page: Map<String, Any?>, menu: @Composable RowScope.() -> Unit) { ListView(c, id, page, null) }
