/*
 * Holds fixed button labels for the quick-add dialogs as RowScope lambdas, built once as object
 * fields so every caller reuses the same instance.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by the quick-add dialogs.
 */
internal object ComposableSingletonsAddOptions {
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val noSectionLabel: @Composable RowScope.() -> Unit = {
        Text("No Section")
    }

    val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Close")
    }
}
