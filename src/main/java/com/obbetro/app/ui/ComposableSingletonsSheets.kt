/*
 * Keeps fixed sheet and dialog labels as top-level composable values, one shared instance each;
 * the two Cancel labels show identical text but are separate objects.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val discardLabel: @Composable RowScope.() -> Unit = { Text("Discard") }

internal val keepEditingLabel: @Composable RowScope.() -> Unit = { Text("Keep Editing") }

internal val dialogCancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val addLabel: @Composable RowScope.() -> Unit = { Text("Add") }

internal val sheetCancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
