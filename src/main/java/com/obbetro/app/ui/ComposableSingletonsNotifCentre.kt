/*
 * Keeps dialog button labels as top-level lambdas, each created once and shared. The RowScope
 * receiver matches the content slot of row-based composables such as Material3 buttons.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal val ncDialogCancelLabel: @Composable RowScope.() -> Unit = { Text(text = "Cancel") }

/**
 * Action labels are bold, and each has its own plain Cancel partner, though all the Cancel lambdas
 * show the same text.
 */
internal val sendCodeLabel: @Composable RowScope.() -> Unit = { Text(text = "Send Code", fontWeight = FontWeight.Bold) }

internal val sendCodeCancelLabel: @Composable RowScope.() -> Unit = { Text(text = "Cancel") }

internal val confirmLabel: @Composable RowScope.() -> Unit = { Text(text = "Confirm", fontWeight = FontWeight.Bold) }

internal val confirmCancelLabel: @Composable RowScope.() -> Unit = { Text(text = "Cancel") }

internal val saveLabel: @Composable RowScope.() -> Unit = { Text(text = "Save", fontWeight = FontWeight.Bold) }

internal val saveCancelLabel: @Composable RowScope.() -> Unit = { Text(text = "Cancel") }
