/*
 * Shows a vacation list by handing the page's list entry, with back() as the back action, to
 * VacationScreen.
 */
package com.obbetro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.obbetro.app.ui.Ctx
import com.obbetro.app.ui.VacationScreen
import com.obbetro.shared.o

/** A vacation (travel) list. */
@Composable
internal fun MainActivity.VacationRoute(c: Ctx, id: Long, page: Map<String, Any?>, menu: @Composable RowScope.() -> Unit) {
    VacationScreen(c, id, o(page["list"]), { back() }, menu)
}
