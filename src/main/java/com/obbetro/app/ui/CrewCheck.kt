/*
 * Draws a tappable checklist row: a small chamfered box that fills with the accent colour and
 * shows a check mark when `on` is true, beside a bold label and an optional muted subtitle. The
 * caller owns the checked state, since the row only reports taps through onClick and never flips
 * `on` itself.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A toggle-check row with testTag + accessible selected state. */
@Composable
internal fun CrewCheck(
    label: String,
    on: Boolean,
    sub: String?,
    tag: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val t = LocalPalette.current
    // Clipping before clickable keeps the press ripple inside the chamfered shape, and padding
    // after clickable keeps the padded area tappable. The selected semantics lets screen readers
    // and tests read the checked state.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(chamfer6)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 6.dp)
            .semantics { selected = on }
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When checked, the fill and the border use the same accent colour, so the box reads as
        // solid. When unchecked, a transparent fill inside a muted border leaves an empty outline.
        Box(
            Modifier
                .size(22.dp)
                .clip(chamfer6)
                .background(
                    if (on) t.accentFill else Color.Transparent,
                )
                .border(2.dp, if (on) t.accentFill else t.muted, chamfer6),
            contentAlignment = Alignment.Center,
        ) {
            if (on) {
                // The content description is null because the row's selected semantics already
                // conveys the state.
                Icon(
                    Icons.Filled.Check,
                    null,
                    Modifier.size(16.dp),
                    tint = t.onAccentFill,
                )
            }
        }
        Spacer(Modifier.width(10.dp))
        // Weight 1 gives the text all the width left after the 22dp box and the 10dp spacer.
        Column(Modifier.weight(1f)) {
            // Only the label greys out when disabled, and the box colours still follow `on`.
            Text(
                label,
                color = if (enabled) t.text else t.muted,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            // A null subtitle drops the second line, so the row gets shorter, while an empty
            // string still adds a Text.
            if (sub != null) Text(sub, color = t.muted, fontSize = 12.sp)
        }
    }
}
