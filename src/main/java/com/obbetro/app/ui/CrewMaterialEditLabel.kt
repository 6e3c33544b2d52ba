/*
 * Composable row content that draws the text "Edit" in the palette's accent color.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CrewMaterialEditLabel(
    private val p: Palette,
) : @Composable (RowScope) -> Unit {
    @Composable
    override operator fun invoke(scope: RowScope) {
        Text("Edit", color = p.accent)
    }
}
