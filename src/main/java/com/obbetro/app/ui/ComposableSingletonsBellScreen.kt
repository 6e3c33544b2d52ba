package com.obbetro.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsBellScreen {
  /**
   * Each empty state passes its own message and its own distinct second argument.
   */
  internal val `lambda$688928191`: @Composable LazyItemScope.() -> Unit = @Composable
      { BellOffEmpty("No notifications yet.", "bell-empty") }

  internal val `lambda$1006450983`: @Composable LazyItemScope.() -> Unit = @Composable
      { BellOffEmpty("No invitations waiting.", "inv-empty") }
}
