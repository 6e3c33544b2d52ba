/*
 * Holds the button labels for the folder, add and save dialogs as reusable object-level composable
 * lambdas; each dialog has its own pair of fields even where the text matches.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsBinderParts {
    val folderAddLabel: @Composable RowScope.() -> Unit = {
        Text("Add")
    }
    val folderCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    /**
     * This one has no RowScope receiver, so it fits a plain label slot, such as a text field's
     * label, rather than button content.
     */
    val folderNameLabel: @Composable () -> Unit = {
        Text("Folder Name")
    }
    val addLabel: @Composable RowScope.() -> Unit = {
        Text("Add")
    }
    val addCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    val saveLabel: @Composable RowScope.() -> Unit = {
        Text("Save")
    }
    val saveCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
