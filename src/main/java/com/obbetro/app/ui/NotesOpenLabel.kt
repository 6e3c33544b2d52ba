package com.obbetro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Label of a link's open button. */
@Composable
fun RowScope.NotesOpenLabel(p: Palette) {
    // The text is fixed, and only its color comes from the palette.
    Text("↗ Open", color = p.accent)
}
