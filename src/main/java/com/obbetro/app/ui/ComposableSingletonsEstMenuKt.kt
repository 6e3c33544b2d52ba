package com.obbetro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Fixed button labels used by the estimate menu dialogs.
internal object ComposableSingletonsEstMenuKt {
  /**
   * Both labels capture nothing, so one shared instance serves every dialog showing them.
   */
  internal val removeLabel: @Composable RowScope.() -> Unit = {
      Text("Remove")
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
      Text("Cancel")
  }
}
