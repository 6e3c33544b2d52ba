/*
 * Holds the OK, start-shopping and not-now button labels used by the grocery dialogs, created once
 * as object fields.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsGroceryParts {
    val okLabel: @Composable RowScope.() -> Unit = {
        Text("OK")
    }
    val startShoppingLabel: @Composable RowScope.() -> Unit = {
        Text("Start Shopping")
    }
    val notNowLabel: @Composable RowScope.() -> Unit = {
        Text("Not Now")
    }
}
