/*
 * Moves items to another list with one POST, then shows a snackbar whose Undo posts the undo body
 * from the response and whose Open goes to the destination list. The caller's close always runs,
 * while after runs only when the request succeeds.
 */
package com.obbetro.app

import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import com.obbetro.app.ui.MoveRules
import com.obbetro.app.ui.TwoActionSnack
import com.obbetro.app.ui.Screen
import com.obbetro.shared.J
import com.obbetro.shared.idEq
import com.obbetro.shared.long_
import com.obbetro.shared.o
import kotlinx.coroutines.launch

suspend fun MainActivity.moveItems(ids: List<Long>, close: () -> Unit, after: () -> Unit, body: Map<String, Any?>, listsState: MutableState<List<Map<String, Any?>>?>, from: Map<String, Any?>?) {
    val data: Map<*, *> = try {
        val moveBody = J.obj("ids" to ids.toMutableList())
        moveBody.putAll(body)
        w("POST", "/api/items/move", moveBody) as Map<*, *>
    } finally {
        // Runs even when the POST throws, so the caller's UI closes either way.
        close()
    }
    after()
    val dest = o(data["list"])
    // Falls back to the number of ids sent when the response omits moved, so three ids give 3.
    val count = long_(data["moved"]) ?: ids.size.toLong()
    // The name comes from the response's list, then from the loaded list whose id matches list_id,
    // then from a generic phrase.
    val name = if (dest != null && dest["name"] != null) dest["name"].toString() else listsState.value?.firstOrNull { idEq(it["id"], body["list_id"]) }?.get("name")?.toString() ?: "another list"
    val flip = o(data["undo"])
    // Prefers the response's list id over the requested list_id; if both are missing, Open does
    // nothing.
    val openId = long_(dest?.get("id")) ?: long_(body["list_id"])
    lifecycleScope.launch {
        val action = snack.showSnackbar(TwoActionSnack(MoveRules.moved(count, name), "Undo", "Open") { if (openId != null) go(Screen.ListS(openId)) })
        if (action == SnackbarResult.ActionPerformed) act {
            // The undo request is sent only if the response had an undo body; the note shows
            // only then.
            if (flip != null) {
                w("POST", "/api/items/move/undo", flip)
                note("Moved back to ${from?.get("name") ?: "the list"}")
            }
        }
    }
}
