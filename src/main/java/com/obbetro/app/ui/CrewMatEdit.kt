/*
 * Adds and edits a job's materials: both paths validate with CrewMatState.check, build a body with
 * body(), and run the request through Ctx.tryAct. The tryAct callback gets an error message or
 * null, and null counts as success. On success, adding notes the name and bumps a counter, while
 * editing closes the dialog. Deleting from the edit dialog hands a suspend action to confirm, and
 * a list item shows the project total.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.obbetro.shared.long_

// --- materials --------------------------------------------------------------------

// Save of CrewMaterials' add dialog: validate, post, then note it and bump the added count.
internal fun crewMatAdd(
    st: CrewMatState,
    c: Ctx,
    err: MutableState<String?>,
    added: MutableState<Int>,
    listId: Long,
    m: Map<String, Any?>,
) {
    // check returns an error message or null; on a message the post is skipped and the message
    // shown.
    val e = st.check()
    if (e != null) {
        err.value = e
        return
    }
    val body = st.body()
    c.tryAct({ e2 ->
        err.value = e2
        if (e2 == null) {
            c.note("Added " + st.name.trim())
            // Each success changes the count, e.g. 2 becomes 3, so anything reading added sees
            // every add.
            added.value = added.value + 1
        }
    }) { postCrewMaterial(c, listId, m, body) }
}

// The project's running cost (crew + materials) as a list item.
@Composable
private fun LazyItemScope.CrewProjectTotal(money: (Long) -> String, m: Map<String, Any?>) {
    // When long_ yields null the total is shown as money(0).
    CrewSum("Project cost so far (crew + materials)", money(long_(m["project_total"]) ?: 0L))
}

@Composable
internal fun CrewMatEdit(
    c: Ctx,
    listId: Long,
    m: Map<String, Any?>,
    names: List<Map<String, Any?>>,
    cur: String?,
    onDismiss: () -> Unit,
    confirm: (String, String, String, Boolean, suspend () -> Unit) -> Unit,
) {
    val pal = LocalPalette.current
    // Built once from the first m; a later m does not reset the fields the user is editing.
    val st = remember { CrewMatState(m) }
    var err by remember { mutableStateOf<String?>(null) }
    CrewAsk(
        "Edit Material", onDismiss, "Save",
        extra = {
            TextButton(
                onClick = remember(onDismiss, confirm, m, c, listId) {
                    {
                        // The edit dialog is closed before confirm is called, so it is gone
                        // whatever the user answers.
                        onDismiss()
                        // The delete itself runs only once the user confirms.
                        confirm(
                            "Delete ${m["name"]}?",
                            "It comes off this job's materials. History keeps a record.",
                            "Delete", true,
                        ) { CrewMatEditDelete(c, listId, m)() }
                    }
                },
                modifier = Modifier.testTag("crew-matdel"),
            ) { Text("Delete", color = pal.danger) }
        },
        onOk = remember(c, onDismiss, listId, m) {
            {
                // On a validation or request error the dialog stays open and shows it.
                val e = st.check()
                if (e != null) {
                    err = e
                } else {
                    val body = st.body()
                    c.tryAct({ e2 ->
                        err = e2
                        if (e2 == null) onDismiss()
                    }) { CrewMatEditPatch(c, listId, m, body)() }
                }
            }
        },
    ) {
        // err keeps the last message until the next save sets it again.
        CrewMatFields(st, names, cur)
        FormError(err)
    }
}
