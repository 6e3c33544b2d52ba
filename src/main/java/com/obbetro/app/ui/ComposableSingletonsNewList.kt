/*
 * Keeps fixed label and empty content lambdas as top-level values, so each is created once and
 * every caller shares it.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Emits nothing; it fits a column content slot that must be supplied but has nothing to show.
 */
internal val emptyColumnContent: @Composable ColumnScope.() -> Unit = { }

internal val nameLabel: @Composable () -> Unit = { Text("Name") }

internal val changeLabel: @Composable RowScope.() -> Unit = { Text("Change") }

internal val changeCancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
