package com.obbetro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Held in file-level vals so each recomposition reuses one lambda instance. The RowScope receiver
 * lets this fill row-scoped content slots. The leading space in the label is the only gap after
 * the 18dp icon.
 */
private val SettleUpButtonWithIcon: @Composable RowScope.() -> Unit = { Icon(Icons.Outlined.Payments, contentDescription = null, modifier = Modifier.size(18.dp)); Text(" Settle Up") }

private val DeleteButtonIcon: @Composable RowScope.() -> Unit = { Icon(Icons.Outlined.Delete, contentDescription = null, modifier = Modifier.size(18.dp)) }

private val CancelButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }

/**
 * Takes no RowScope, so it also fits slots without a row receiver.
 */
private val ZeroAmountText: @Composable () -> Unit = { Text("0.00") }

private val ZeroAmountPlaceholder: @Composable () -> Unit = { Text("0.00") }

private val ExamplePlaceholderText: @Composable () -> Unit = { Text("e.g. Crab cakes for 5") }

private val NoStopText: @Composable () -> Unit = { Text("No Stop") }

private val DoneButtonText: @Composable RowScope.() -> Unit = { Text("Done") }

private val SettleUpText: @Composable () -> Unit = { Text("Settle Up") }

/**
 * The null contentDescription leaves the Text as the announced label.
 */
private val MarkAsPaidButton: @Composable RowScope.() -> Unit = { Icon(Icons.Outlined.Check, contentDescription = null, modifier = Modifier.size(18.dp)); Text(" Mark as Paid") }

private val CancelDialogButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }

private val SettleUpLabel: @Composable () -> Unit = { Text("Settle Up") }
