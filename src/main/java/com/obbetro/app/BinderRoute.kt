/*
 * Shows one binder list of folders and info pages. It loads the binder data under a key built from
 * the list id and builds a set of folder, page and layout actions once per id. It hands both, with
 * the page's list object, to BinderScreen. Each action runs through launchAct, except page saving,
 * which launches on the lifecycle scope directly so that it can pass its done callback on.
 */
package com.obbetro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.lifecycleScope
import com.obbetro.app.ui.BinderScreen
import com.obbetro.app.ui.BinderTools
import com.obbetro.app.ui.Ctx
import com.obbetro.app.ui.load
import com.obbetro.shared.J
import com.obbetro.shared.o
import kotlinx.coroutines.launch

/** A binder list: folders and info pages. */
@Composable
internal fun MainActivity.BinderRoute(c: Ctx, id: Long, page: Map<String, Any?>, menu: @Composable RowScope.() -> Unit) {
    // The load key carries the list id, so each list's binder answer is kept under its own entry.
    val (data, err) = c.load("binder$id", "/api/lists/$id/binder")
    // A blank page has no layout: it goes as a plain create, one from a layout with its id.
    val tools = remember(id) {
        // remember(id) rebuilds these callbacks only when the id changes; they capture id, so a
        // set kept from another list would act on that list.
        BinderTools(
            rename = { f, bid, n -> launchAct { renameItem(this, f, bid, n) } },
            move = { f, bid, to -> launchAct { moveItem(this, f, bid, to) } },
            delete = { f, bid, n -> launchAct { deleteAndUndo(this, f, bid, n) } },
            addPage = { folder, title, layout ->
                launchAct { if (layout > 0) saveBinderPage(this, id, title, folder, layout) else createBinderPage(this, id, title, folder) }
            },
            saveLayout = { n, fields -> launchAct { saveBinderLayout(this, id, n, fields) } },
            deleteLayout = { lid -> launchAct { deleteBinderLayout(this, lid) } },
            forgetFieldName = { n -> launchAct { deleteFieldName(this, n) } },
        )
    }
    // A page without a "list" object gives an empty one here instead of null.
    BinderScreen(c, id, o(page["list"]) ?: J.obj(), data, err, tools,
        onFolder = { n, color, parent -> launchAct { createFolder(this, id, n, color, parent) } },
        onSave = { pid, body, done -> lifecycleScope.launch { saveBinderPage(this@BinderRoute, pid, body, null, done) } },
        onDeletePage = { pid -> launchAct { undoDelete(this, "/api/binder/pages/$pid", "Page deleted", "/api/binder/pages/$pid/restore") } },
        menu = menu)
}
