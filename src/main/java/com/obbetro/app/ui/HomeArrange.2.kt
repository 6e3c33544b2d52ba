package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Expand/collapse chevron: ExpandMore while collapsed, ExpandLess while expanded. */
@Composable
fun BlockChevron(
    label: String,
    collapsed: Boolean,
    onToggle: () -> Unit,
) {
    val c = LocalPalette.current
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            .clickable(onClick = onToggle)
            .semantics {
                // This Box is the chevron's only spoken label, and it flips with the state, e.g.
                // "Expand Notes" while collapsed.
                contentDescription = (if (collapsed) "Expand " else "Collapse ") + label
            }
            .testTag("blk-fold"),
        contentAlignment = Alignment.Center,
    ) {
        // The description is null because the enclosing Box already carries it; a second label
        // would be announced twice.
        Icon(
            imageVector = if (collapsed) Icons.Filled.ExpandMore
            else Icons.Filled.ExpandLess,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = c.muted,
        )
    }
}

/**
 * Block controls — drag grip, then chevron. The grip moves the block,
 * the chevron collapses it.
 */
@Composable
fun BlockControls(
    host: DragHost,
    key: String,
    label: String,
    collapsed: Boolean,
    onToggle: () -> Unit,
) {
    val c = LocalPalette.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        // DragHost sees the block under "b-" plus the key, not the raw key, so the same block must
        // always pass the same key.
        DragGrip(
            host = host,
            itemKey = "b-$key",
            contentDescription = "Move $label",
            tint = c.muted,
            modifier = Modifier.size(20.dp),
            testTag = "blk-grip",
        )
        Spacer(Modifier.width(4.dp))
        BlockChevron(label, collapsed, onToggle)
    }
}

/** Slim collapsed form (~44dp), summary inline. */
@Composable
fun BlockSlim(
    label: String,
    summary: String,
    host: DragHost,
    key: String,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = LocalPalette.current
    val shape: Shape = if (Design.loop.value) RoundedCornerShape(14.dp)
    else Design.shape(chamfer12)
    // Clip comes before background and clickable, so the fill and ripple follow the shape. Padding
    // comes after clickable, so the padded edge still toggles.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clip(shape)
            .background(c.card)
            .border(1.dp, c.line, shape)
            .then(if (Design.loop.value) Modifier.leftStripe(c.accent) else Modifier)
            .clickable(
                onClickLabel = "Expand $label",
                onClick = onToggle,
            )
            .padding(start = 16.dp, end = 4.dp)
            .testTag("blk-slim-$key"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label.uppercase(),
            color = c.muted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.4.sp,
            maxLines = 1,
        )
        // A blank summary also drops the " · " separator.
        if (summary.isNotBlank()) {
            Text(
                " · $summary",
                modifier = Modifier.weight(1f, fill = false),
                color = c.text,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // With both this Spacer and the summary weighted 1, the summary gets at most half the free
        // width. Beyond that it is ellipsized, and the controls stay at the end.
        Spacer(Modifier.weight(1f))
        // BlockSlim is only the collapsed form, so the chevron always shows ExpandMore and says
        // "Expand".
        BlockControls(host, key, label, collapsed = true, onToggle = onToggle)
    }
}
