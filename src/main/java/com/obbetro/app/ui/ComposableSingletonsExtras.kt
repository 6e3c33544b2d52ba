/*
 * Keeps composable lambdas for a lazy-list Loading() item and fixed dialog texts in object fields,
 * so each access returns the same lambda instance.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsExtras {
  /**
   * The LazyItemScope receiver lets this serve as lazy-list item content; loadingItem2 and
   * loadingItem3 hold identical but separate lambdas.
   */
  internal val loadingItem: @Composable LazyItemScope.() -> Unit = @Composable { Loading() }

  internal val revokeTokenTitle: @Composable () -> Unit = @Composable { Text("Revoke Token?") }

  /**
   * The RowScope receiver matches Material3 button content slots.
   */
  internal val revokeLabel: @Composable RowScope.() -> Unit = @Composable { Text("Revoke") }

  internal val loadingItem2: @Composable LazyItemScope.() -> Unit = @Composable { Loading() }

  internal val loadingItem3: @Composable LazyItemScope.() -> Unit = @Composable { Loading() }

  internal val cancelLabel: @Composable RowScope.() -> Unit = @Composable { Text("Cancel") }
}
