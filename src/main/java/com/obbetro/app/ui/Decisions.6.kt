package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Segmented control. [options] = (value, label, count). */
@Composable
private fun DSeg(options: List<Triple<String, String, Int>>, current: String, onPick: (String) -> Unit) {
    val p = LocalPalette.current
    // Clipping before the border keeps the segment backgrounds inside the chamfered outline.
    Row(Modifier.fillMaxWidth().clip(chamfer6).border(1.dp, p.line, chamfer6)) {
        for ((value, label, count) in options) {
            // A segment is highlighted only when its value equals current, so an unmatched current
            // highlights none and duplicate values all light up together.
            val on = value == current
            // Equal weights split the width evenly regardless of label length; the 44dp minimum
            // keeps each segment tall enough to tap.
            Box(
                Modifier.weight(1f).heightIn(min = 44.dp)
                    .background(if (on) p.accentFill else p.card)
                    .clickable { onPick(value) }
                    .semantics { selected = on }
                    .testTag("dec-filter-$value"),
                contentAlignment = Alignment.Center,
            ) {
                // Label and count share one line, e.g. "Open 3", and are cut with an ellipsis when
                // a segment is narrow.
                Text(
                    "$label $count",
                    color = if (on) p.onAccentFill else p.text,
                    fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** Small bordered chip with a bold label and optional trailing content. */
@Composable
private fun DChip(text: String, color: Color? = null, tag: String? = null, content: @Composable RowScope.() -> Unit = {}) {
    val p = LocalPalette.current
    // The test tag is attached only when one is given, and a null color falls back to the line
    // color for the border and the text color for the label.
    Row(
        Modifier.clip(chamfer6).background(p.bg2).border(1.dp, color ?: p.line, chamfer6)
            .padding(horizontal = 8.dp, vertical = 3.dp)
            .then(if (tag != null) Modifier.testTag(tag) else Modifier),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, color = color ?: p.text, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            maxLines = 1, softWrap = false)
        content()
    }
}
