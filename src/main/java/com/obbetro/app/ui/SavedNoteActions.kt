/*
 * Emits the action controls for one saved note into a caller's flow row. Each control either calls
 * a callback or writes the note map into a caller-owned MutableState (edit, asking), so the caller
 * decides what editing or confirming a delete means. The checkbox and the Email button share
 * addNotes, so toggling it changes the mailto built on the next press.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.SavedNoteActions(
    urls: List<String>,
    onOpenUrl: (String) -> Unit,
    email: String?,
    onEmail: (String) -> Unit,
    s: Map<String, Any?>,
    addNotes: androidx.compose.runtime.MutableState<Boolean>,
    note: String?,
    onCopyEmail: (String) -> Unit,
    id: Long,
    pinned: Set<Long>,
    onPin: (Map<String, Any?>, Boolean) -> Unit,
    palette: Palette,
    edit: androidx.compose.runtime.MutableState<Map<String, Any?>?>,
    asking: androidx.compose.runtime.MutableState<Map<String, Any?>?>,
) {
    // Shown only when there is exactly one URL; with zero or several URLs, no open button appears.
    if (urls.size == 1) OutlineButton("↗ Open Link", onClick = { onOpenUrl(urls[0]) })
    if (email != null) {
        OutlineButton(
            "Email",
            modifier = Modifier.testTag("saved-mail"),
            icon = Icons.Filled.Email,
            onClick = { onEmail(NotesRules.mailto(s, addNotes.value)) },
        )
        // The checkbox appears only when a note exists, but addNotes keeps its last value either
        // way and still feeds the mailto.
        if (note != null) {
            Row(
                Modifier.clickable { addNotes.value = !addNotes.value }
                    .testTag("saved-addnotes"),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(addNotes.value, onCheckedChange = { addNotes.value = it })
                Text("Add Notes", color = palette.text, fontSize = 13.sp)
            }
        }
        OutlineButton(
            "Copy Email",
            modifier = Modifier.testTag("saved-copymail"),
            onClick = { onCopyEmail(email) },
        )
    }
    OutlineButton("Edit", modifier = Modifier.testTag("saved-edit"), onClick = { edit.value = s })
    // Pinning is offered only for positive ids; onPin receives the requested new state, which is
    // true when the note is currently unpinned.
    if (id > 0L) {
        RowBtn(
            if (id in pinned) "Unpin" else "Pin",
            tag = "saved-pin",
            onClick = { onPin(s, id !in pinned) },
        )
    }
    // Delete stores the note in asking so the caller can confirm before removing it.
    RowBtn("Delete", kind = BtnKind.Danger, tag = "saved-delete", onClick = { asking.value = s })
}
