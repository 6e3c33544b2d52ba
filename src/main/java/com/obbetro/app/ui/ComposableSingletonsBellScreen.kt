/*
 * Supplies the empty-state rows for the notification and invitation lists, each a LazyItemScope
 * lambda passing its own message and test tag to BellOffEmpty.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsBellScreen {
  internal val notificationsEmpty: @Composable LazyItemScope.() -> Unit = @Composable
      { BellOffEmpty("No notifications yet.", "bell-empty") }

  internal val invitationsEmpty: @Composable LazyItemScope.() -> Unit = @Composable
      { BellOffEmpty("No invitations waiting.", "inv-empty") }
}
