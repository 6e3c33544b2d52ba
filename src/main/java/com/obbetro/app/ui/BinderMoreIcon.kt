/*
 * Draws the muted more-options icon for a tree row and gives it an accessibility description.
 */
package com.obbetro.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

class BinderMoreIcon(
    private val row: TreeRow,
    private val palette: Palette,
) : @Composable (() -> Unit) {
        @Composable
        override fun invoke() {
        Icon(
                Icons.Filled.MoreHoriz,
                contentDescription = (row.folder
                        ?.let { "More for ${it["name"]}" } ?: "Page Menu"),
                tint = palette.muted,
                )
            
    }
    }
