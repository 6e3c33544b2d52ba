/*
 * Provides two row composables: a previous/next pager with a centered label, and a tappable header
 * for a foldable group. Both read their colors from LocalPalette and hold no state of their own,
 * because the caller passes in the enabled and open flags and gets taps back through the
 * callbacks. Each element's test tag is built from the tag argument.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Prev / next navigation row (chevron IconButtons + label).
@Composable
internal fun CrewNav(
    label: String,
    prev: Boolean,
    next: Boolean,
    tag: String,
    onPrev: () -> Unit,
    onNext: () -> Unit,
) {
    // The palette comes from the composition local, so the colors follow whichever palette an
    // enclosing provider supplies.
    val palette = LocalPalette.current
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With tag "week" the three tags are "week-prev", "week-label" and "week-next".
        IconButton(
            onClick = onPrev,
            enabled = prev,
            modifier = Modifier.testTag("$tag-prev"),
        ) {
            // An explicit tint overrides the button's own disabled coloring, so the disabled look
            // comes from switching to the line color.
            Icon(Icons.Filled.ChevronLeft, contentDescription = "Previous", tint = if (prev) palette.text else palette.line)
        }
        Text(
            text = label,
            // weight(1f) so the label absorbs the leftover width and
            // centers itself — the buttons stay pinned at the row's ends.
            modifier = Modifier.weight(1f).testTag("$tag-label"),
            color = palette.text,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        // When next is false the button ignores taps and its chevron is drawn in the line color.
        IconButton(
            onClick = onNext,
            enabled = next,
            modifier = Modifier.testTag("$tag-next"),
        ) {
            Icon(Icons.Filled.ChevronRight, contentDescription = "Next", tint = if (next) palette.text else palette.line)
        }
    }
}

// Foldable group header: a title row plus a trailing expand/collapse chevron.
// [total] is shown before the chevron whenever it is non-null.
@Composable
internal fun CrewFold(
    title: String,
    total: String?,
    open: Boolean,
    tag: String,
    onToggle: () -> Unit,
) {
    val palette = LocalPalette.current
    // Clipping comes before clickable so the ripple stays inside chamfer6, and padding comes after
    // it so the padded area also takes taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(chamfer6)
            .clickable(onClickLabel = if (open) "Close" else "Open", onClick = onToggle)
            .padding(vertical = 8.dp)
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title's weight pushes the total and the chevron to the row's end.
        Text(title, color = palette.text, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
        // A null total drops both the text and its spacer.
        if (total != null) {
            Text(total, color = palette.muted, fontSize = 14.sp)
            Spacer(Modifier.width(6.dp))
        }
        // There is no content description because the row's click label already announces Open or
        // Close.
        Icon(
            if (open) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
            contentDescription = null,
            tint = palette.muted,
        )
    }
}
