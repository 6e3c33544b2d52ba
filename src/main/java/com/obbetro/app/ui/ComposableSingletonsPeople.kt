/*
 * Keeps fixed composable lambdas as singleton values, so each label, header and loading row is
 * built once when the object initialises and that same instance is reused everywhere.
 */
@file:Suppress("RedundantVisibilityModifier", "RedundantUnitReturnType")

package com.obbetro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsPeople {
  /**
   * A RowScope receiver matches Material3 slots such as button content, which place their children
   * in a row.
   */
  public val leaveListLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Leave List") }

  public val leaveCancelLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Cancel") }

  public val doneLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Done") }

  public val removeLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Remove") }

  public val memberLeaveListLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Leave List") }

  public val confirmCancelLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Cancel") }

  /**
   * A LazyItemScope receiver lets these be passed straight in as item content in a lazy list.
   */
  public val loadingItem: @Composable (LazyItemScope.() -> Unit) = { Loading() }

  public val peopleHeader: @Composable (LazyItemScope.() -> Unit) = { Caps("People") }

  public val kidsHeader: @Composable (LazyItemScope.() -> Unit) = { Caps("Your Kids") }

  public val dialogCancelLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Cancel") }

  /**
   * These lambdas take no receiver, the shape that text field label and placeholder slots expect.
   */
  public val birthYearLabel: @Composable () -> Unit = { Text(text = "Birth Year") }

  public val optionalPlaceholder: @Composable () -> Unit = { Text(text = "Optional") }
}
