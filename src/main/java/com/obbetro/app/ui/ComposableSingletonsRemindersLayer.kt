package com.obbetro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by the reminders dialogs.
 */
internal object ComposableSingletonsRemindersLayer {
    /**
     * One shared instance, so every recomposition passes the same lambda rather than allocating a
     * new empty one.
     */
    val emptyContent: @Composable () -> Unit = {}

    val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    val markDoneLabel: @Composable RowScope.() -> Unit = {
        Text("Mark Done")
    }

    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
