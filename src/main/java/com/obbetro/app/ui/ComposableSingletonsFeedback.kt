/*
 * Holds the feedback dialog's button content and its text field placeholder as composable lambdas
 * created once.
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

/**
 * Shared composable lambdas used by the feedback dialog.
 */
internal object ComposableSingletonsFeedback {
    /**
     * The icon has no content description because the Text beside it already names the action.
     */
    val sendLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Send, null, Modifier.size(18.dp))
        Text("Send")
    }

    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * The apostrophe and ellipsis are given as Unicode escapes for the typographic characters.
     */
    val placeholderText: @Composable () -> Unit = {
        Text("What works, what doesn\u2019t, what you want next\u2026")
    }
}
