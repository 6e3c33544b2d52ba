package com.obbetro.app.ui

import androidx.compose.runtime.Composable

// Action buttons of an archived item: restore, plus delete forever when not in kid mode and a delete callback exists.
internal class ArchivedItemActions(private val onRestore: (Map<String, Any?>) -> Unit, private val item: Map<String, Any?>, private val kid: Boolean, private val onDelete: ((Map<String, Any?>) -> Unit)?) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // Restore is always shown, even in kid mode.
        RowBtn("Restore", tag = "unarchive", onClick = { onRestore(item) })
        // Kid mode or a null onDelete hides this button, leaving only Restore.
        if (!kid && onDelete != null) RowBtn("Delete Forever", BtnKind.Danger, tag = "archdel", onClick = { onDelete(item) })
    }
}
