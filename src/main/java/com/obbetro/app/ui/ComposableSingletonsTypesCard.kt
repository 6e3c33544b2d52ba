package com.obbetro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by the types dialogs.
 */
internal object ComposableSingletonsTypesCard {
    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so these drop straight
     * into Button or TextButton.
     */
    val deleteLabel: @Composable RowScope.() -> Unit = {
        Text("Delete")
    }

    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val cancelLabelOther: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val nameLabel: @Composable () -> Unit = {
        Text("Name")
    }
}
