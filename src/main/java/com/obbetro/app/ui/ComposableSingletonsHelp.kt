/*
 * Holds button labels, field labels and an empty slot for the help screen's dialogs, each created
 * once as an object field. Identical texts still get separate fields, one for each place that uses
 * them.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable content for the help screen's dialog buttons and text fields.
internal object ComposableSingletonsHelp {
  val signOutAnywayText: @Composable() (RowScope.() -> Unit) = { Text("Sign Out Anyway") }

  val signOutCancelText: @Composable() (RowScope.() -> Unit) = { Text("Cancel") }

  val downloadText: @Composable() (RowScope.() -> Unit) = { Text("Download") }

  val downloadCancelText: @Composable() (RowScope.() -> Unit) = { Text("Cancel") }

  val acceptText: @Composable() (RowScope.() -> Unit) = { Text("Accept") }

  val declineText: @Composable() (RowScope.() -> Unit) = { Text("Decline") }

  val laterText: @Composable() (RowScope.() -> Unit) = { Text("Later") }

  val firstCloseText: @Composable() (RowScope.() -> Unit) = { Text("Close") }

  val secondCloseText: @Composable() (RowScope.() -> Unit) = { Text("Close") }

  val gotItText: @Composable() (RowScope.() -> Unit) = { Text("Got it") }

  /**
   * An empty body fills a composable slot that must be supplied but should show nothing.
   */
  val emptyContent: @Composable() () -> Unit = {
  }

  val searchCancelText: @Composable() (RowScope.() -> Unit) = { Text("Cancel") }

  val searchLabel: @Composable() () -> Unit = { Text("Search") }

  /**
   * This mirrors ComposableSingletonsFeedback.sendLabel: an 18dp send icon with no description,
   * followed by the text.
   */
  val sendButtonContent: @Composable() (RowScope.() -> Unit) = {
    Icon(imageVector = Icons.Outlined.Send, contentDescription = null, modifier =
        Modifier.size(18.dp))
    Text("Send")
  }

  val feedbackCancelText: @Composable() (RowScope.() -> Unit) = { Text("Cancel") }

  /**
   * Unlike ComposableSingletonsFeedback.placeholderText, this placeholder uses a straight
   * apostrophe.
   */
  val feedbackPlaceholder: @Composable() () -> Unit = { Text("What works, what doesn't, what you want next\u2026") }

  val makeTeenText: @Composable() (androidx.compose.foundation.layout.RowScope.() -> Unit) = { Text("Make Teen") }

  val notNowText: @Composable() (RowScope.() -> Unit) = { Text("Not Now") }
}
