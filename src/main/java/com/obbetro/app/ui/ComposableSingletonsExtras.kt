package com.obbetro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each value captures nothing, so one shared instance serves every call site and keeps the same
 * identity across recompositions.
 */
internal object ComposableSingletonsExtras {
  internal val `lambda$1592725488`: @Composable LazyItemScope.() -> Unit = @Composable { Loading() }

  internal val `lambda$2107552242`: @Composable () -> Unit = @Composable { Text("Revoke Token?") }

  internal val `lambda$931276146`: @Composable RowScope.() -> Unit = @Composable { Text("Revoke") }

  /**
   * Three separate Loading item lambdas with matching content, each its own instance.
   */
  internal val `lambda$-629318547`: @Composable LazyItemScope.() -> Unit = @Composable { Loading() }

  internal val `lambda$-938768639`: @Composable LazyItemScope.() -> Unit = @Composable { Loading() }

  internal val `lambda$330681321`: @Composable RowScope.() -> Unit = @Composable { Text("Cancel") }
}
