/*
 * Holds prebuilt composable lambdas, each drawing one fixed text string; they are created once
 * with the object, so every read returns the same instance.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsListDanger {
    val deleteForeverLabel: @Composable RowScope.() -> Unit = {
        Text("Delete Forever")
    }
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    /**
     * This one has no RowScope receiver, so it fits slots that take a plain composable.
     */
    val deleteListTitle: @Composable () -> Unit = {
        Text("Delete List Forever?")
    }
}
