package com.obbetro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsHomeScreen {
  /**
   * Renders nothing; a shared no-op slot for places that require a composable but show no content.
   */
  internal val `lambda$-1271371359`: @Composable () -> Unit = @Composable { }

  internal val `lambda$-767471741`: @Composable RowScope.() -> Unit = @Composable { Text("Leave List") }

  internal val `lambda$-1568359120`: @Composable RowScope.() -> Unit = @Composable { Text("Close") }

  internal val `lambda$1230127671`: @Composable RowScope.() -> Unit = @Composable { Text("Manage Sharing") }
}
