package com.obbetro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Accent "Fix" label for a text button. */
internal class FixLabel(private val palette: Palette) {
    /**
     * The RowScope receiver lets this fill a text button's content slot.
     */
    @Composable
    fun RowScope.Content() {
        Text("Fix", color = palette.accent)
    }
}
