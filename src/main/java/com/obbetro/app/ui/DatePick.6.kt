package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A selectable tile that draws its label on a coloured, clickable box.
@Composable private fun RowScope.Tile(
    text: String,
    a11yLabel: String,
    selected: Boolean,
    enabled: Boolean,
    shape: Shape,
    bg: Color,
    tag: String,
    onClick: () -> Unit,
) {
    val palette = LocalPalette.current
    // Order matters: clip comes before background and clickable so the fill and the press ripple
    // both follow the shape. weight(1f) gives every tile in the row an equal share of the width.
    val base = Modifier
        .weight(1f)
        .fillMaxHeight()
        // At least 40dp tall.
        .heightIn(min = 40.dp)
        .clip(shape)
        // The accent fill of a selected tile wins over the given background.
        .background(if (selected) palette.accentFill else bg)
        .clickable(enabled = enabled, onClick = onClick)
        .testTag(tag)
        .semantics {
            contentDescription = a11yLabel
            this.selected = selected
            role = Role.Button
            // Exposes the disabled state to accessibility services, matching the click being
            // turned off above.
            if (!enabled) disabled()
        }

    Box(modifier = base, contentAlignment = Alignment.Center) {
        // A selected tile keeps its full onAccentFill colour even when disabled. Only unselected
        // disabled labels fade to 30% alpha.
        val textColor = if (selected) {
            palette.onAccentFill
        } else {
            palette.text.copy(alpha = if (enabled) 1f else 0.3f) // fades when disabled
        }
        Text(
            text = text,
            color = textColor,
            fontSize = 20.sp,
            fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.Bold,
            maxLines = 1,
        )
    }
}
