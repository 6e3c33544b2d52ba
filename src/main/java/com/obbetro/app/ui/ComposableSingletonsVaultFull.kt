/*
 * Stores composable lambdas that render fixed text: button labels for the vault remove and actions
 * dialogs, and a note about codes going to the main email. Because each lambda is created once
 * with the object, callers can pass the same instance as slot content.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsVaultFull {
  /**
   * The RowScope receiver means these labels can only be invoked inside a Row-scoped slot.
   */
  internal val removeDialogCloseLabel: @Composable RowScope.() -> Unit = {
    Text("Close")
  }

  internal val removeDialogRemoveLabel: @Composable RowScope.() -> Unit = {
    Text("Remove from My Vault")
  }

  internal val actionsDialogRemoveLabel: @Composable RowScope.() -> Unit = {
    Text("Remove from My Vault")
  }

  internal val actionsDialogCloseLabel: @Composable RowScope.() -> Unit = {
    Text("Close")
  }

  internal val actionsDialogShareLabel: @Composable RowScope.() -> Unit = {
    Text("Share")
  }

  internal val actionsDialogDeleteLabel: @Composable RowScope.() -> Unit = {
    Text("Delete")
  }

  /**
   * Unlike the labels, this needs a ColumnScope receiver, so it is placed inside a Column.
   */
  internal val mainEmailOnlyNote: @Composable ColumnScope.() -> Unit = {
    VMuted("Codes will only go to your main email.")
  }
}
