/*
 * Holds the sharing dialog's button labels and one empty slot for the home screen, each built once
 * as an object field.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsHomeScreen {
  /**
   * This has no RowScope receiver and renders nothing, filling a required composable slot with
   * empty content.
   */
  internal val sharingNoAction: @Composable () -> Unit = @Composable { }

  internal val sharingLeaveLabel: @Composable RowScope.() -> Unit = @Composable { Text("Leave List") }

  internal val sharingCloseLabel: @Composable RowScope.() -> Unit = @Composable { Text("Close") }

  internal val sharingManageLabel: @Composable RowScope.() -> Unit = @Composable { Text("Manage Sharing") }
}
