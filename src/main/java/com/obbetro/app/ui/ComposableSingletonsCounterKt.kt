/*
 * Holds fixed button labels as composable lambdas with a RowScope receiver, each kept as one
 * instance that callers pass as button content.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Fixed button labels used by the counter dialogs.
internal object ComposableSingletonsCounterKt {
  internal val showMoreLabel: @Composable RowScope.() -> Unit = {
      Text("Show More")
  }

  /**
   * This label and the next two stay on one unwrapped line, unlike the show-more and cancel
   * labels.
   */
  internal val resetLabel: @Composable RowScope.() -> Unit = {
      Text("Reset to 0", softWrap = false, maxLines = 1)
  }

  internal val deleteLabel: @Composable RowScope.() -> Unit = {
      Text("Delete", softWrap = false, maxLines = 1)
  }

  internal val makeTaskLabel: @Composable RowScope.() -> Unit = {
      Text("Make it a Task", softWrap = false, maxLines = 1)
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
      Text("Cancel")
  }
}
