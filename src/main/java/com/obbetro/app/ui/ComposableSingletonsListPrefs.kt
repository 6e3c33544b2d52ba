/*
 * Holds one RowScope composable lambda that draws fixed bold text, created once with the object
 * and shared by every caller.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletonsListPrefs {
    val doneLabel: @Composable RowScope.() -> Unit = {
        Text("Done", fontWeight = FontWeight.Bold)
    }
}
