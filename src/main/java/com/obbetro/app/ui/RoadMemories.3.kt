package com.obbetro.app.ui

import androidx.compose.foundation.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Writing the state triggers recomposition of readers such as the empty message.
 */
private fun memoriesTabFilterChanged(kind: String, filter: MutableState<String>) {
    filter.value = kind
}

@Composable
private fun memoriesEmptyItem(p: Palette, filter: MutableState<String>, itemScope: LazyItemScope) {
    // Only the "all" filter invites adding a memory. Any other filter just reports an empty list.
    Text(
        if (filter.value == "all") "Add a memory: a show, a day out, a moment from a trip."
        else "Nothing here yet.",
        color = p.muted,
        fontSize = 14.sp,
        modifier = Modifier.fillMaxWidth().clip(Chamfer12)
            .border(1.dp, p.line, Chamfer12).padding(20.dp)
            .testTag("road-mem-empty"))
}

@Composable
private fun MemChip(label: String, on: Boolean, icon: ImageVector?, tag: String, onClick: () -> Unit) {
    val p = LocalPalette.current
    val shape = Design.pill(Chamfer6)
    // When on, the border matches the fill so the chip reads as solid. Selected state goes into
    // semantics so tests and screen readers can see which chip is active.
    Row(
        Modifier.clip(shape)
            .background(if (on) p.accentFill else p.card)
            .border(1.dp, if (on) p.accentFill else p.line, shape)
            .clickable(onClick = onClick)
            .semantics { this.selected = on }
            .testTag(tag)
            .heightIn(min = 36.dp)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spacer sits inside the check, so an icon-less chip has no leading gap.
        if (icon != null) {
            // The label beside it already names the chip, so the icon carries no description of
            // its own.
            Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = if (on) p.onAccentFill else p.muted)
            Spacer(Modifier.width(4.dp))
        }
        Text(label, color = if (on) p.onAccentFill else p.text, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}
