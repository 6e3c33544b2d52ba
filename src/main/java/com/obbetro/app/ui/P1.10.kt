package com.obbetro.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.obbetro.shared.idEq
import com.obbetro.shared.truthy

// Lets the user pick another list to move an item to; binders, special kinds,
// read-only and archived lists are not offered as targets.
@Composable
fun MoveDialog(lists: List<Map<String, Any?>>, fromId: Long?, onDismiss: () -> Unit, onMove: (Long) -> Unit) {
    val palette = LocalPalette.current

    // The source list is excluded, so the user cannot move an item onto the list it already sits
    // in.
    val targets = lists.filter { idEq(it["id"], fromId) == false && it["kind"] != "binder" && it["kind"] != "vacation" && it["kind"] != "decision" && it["kind"] != "crew" && it["kind"] != "shifts" && it["role"] != "viewer" && truthy(it["archived"]) == false }

    // The confirm button is empty because tapping a row is the move. The height cap keeps long
    // lists scrolling inside the dialog.
    AlertDialog(onDismissRequest = onDismiss, confirmButton = {}, title = { Text("Move to…", color = palette.text) }, text = { LazyColumn(modifier = Modifier.heightIn(max = 360.dp).testTag("movelist")) {
        // Shows a message rather than an empty list when every list was filtered out.
        if (targets.isEmpty()) item { Text("No Other Lists to Move to", color = palette.muted) }
        // Keys are the id as text, and LazyColumn needs them unique, so two lists with the same id
        // would fail. A row whose id is not a Number passes 0 to onMove.
        items(targets, key = { "${it["id"]}" }) { target ->
            Row(modifier = Modifier.fillMaxWidth().clickable { onMove((target["id"] as? Number)?.toLong() ?: 0L) }.padding(vertical = 10.dp)) {
                Text("${target["name"]}", color = palette.text)
            }
        }
    } }, dismissButton = { DlgBtn(onDismiss, primary = false) { Text("Cancel") } })
}
