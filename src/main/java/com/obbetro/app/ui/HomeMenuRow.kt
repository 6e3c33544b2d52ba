package com.obbetro.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** One actionable row in the home menu; [danger] marks a destructive action. */
class HomeMenuRow(
    val tag: String,
    val label: String,
    val icon: ImageVector,
    val danger: Boolean = false,
    val onClick: () -> Unit,
)
