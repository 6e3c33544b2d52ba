/*
 * Draws the multi-select action bar and the per-row selection checkbox as stateless Compose UI.
 * SelectBar takes the selection count, the row count and caller callbacks, and lays them out as a
 * count-and-bulk-actions row, a Done row and an optional full-width undate button. Its top-row
 * buttons go through SelBtn, which turns the enabled and danger flags into colors. Nothing is
 * stored here: all state comes from parameters and the current LocalPalette, so the caller must
 * recompose with new counts after each action.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Bottom action bar shown while in multi-select mode: selection count, bulk
// actions (All, danger-styled Delete, Move), Done and the optional section/date moves.
@Composable
fun SelectBar(
    picked: Int,
    rows: Int,
    onAll: () -> Unit,
    onDelete: () -> Unit,
    onDone: () -> Unit,
    onMove: (() -> Unit)?,
    onSection: (() -> Unit)? = null,
    onUndate: (() -> Unit)? = null,
    undateOn: Boolean = false
) {
    val c = LocalPalette.current
    Column(
        Modifier.fillMaxWidth().background(c.bg2).border(1.dp, c.line).padding(10.dp).testTag("selbar"),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // count + bulk actions
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The weight gives the count text all spare width, which pushes the action buttons to
            // the right end of the row.
            Text("$picked Selected", Modifier.weight(1f).testTag("selcount"), color = c.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // The label comes from BulkRules.allLabel given both counts; the button stays enabled
            // with an empty selection and is disabled only when there are no rows.
            SelBtn(BulkRules.allLabel(rows, picked), enabled = rows > 0, tag = "selall", onClick = onAll)
            SelBtn("Delete", enabled = picked > 0, tag = "seldel", danger = true, onClick = onDelete)
            // A null onMove removes the button entirely, unlike Delete, which is always shown and
            // only greys out when picked is 0.
            if (onMove != null) SelBtn("Move", enabled = picked > 0, tag = "selmove", onClick = onMove)
        }
        // Done + section move
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Done is never disabled, so selection mode can be left with nothing picked.
            RowBtn("Done", BtnKind.Primary, "seldone", modifier = Modifier.weight(1f), onClick = onDone)
            // Like Delete and Move, it is enabled only with a non-zero
            // selection.
            if (onSection != null) RowBtn("Move to Section", tag = "seldaymove", enabled = picked > 0, modifier = Modifier.weight(1f), onClick = onSection)
        }
        if (onUndate != null) {
            // Its enabled state comes from the caller's undateOn, not from picked, so the caller
            // decides when undating applies.
            RowBtn("Remove Due Date", tag = "selundate", enabled = undateOn, modifier = Modifier.fillMaxWidth(), onClick = onUndate)
        }
    }
}

@Composable
private fun SelBtn(label: String, enabled: Boolean, tag: String, danger: Boolean = false, onClick: () -> Unit) {
    val c = LocalPalette.current
    // Disabled wins over danger: Delete with picked 0 gets c.muted text and, below, the plain
    // c.line border rather than c.danger.
    val color = if (!enabled) c.muted else if (danger) c.danger else c.text
    val shape = Design.pill(chamfer6)
    TextButton(
        onClick,
        modifier = Modifier.clip(shape).border(1.dp, if (danger && enabled) c.danger else c.line, shape).testTag(tag),
        enabled = enabled,
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
    ) { Text(label, color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
}

// The selection checkbox glyph. Purely visual.
@Composable
fun SelBox(on: Boolean, name: String) {
    val c = LocalPalette.current
    // Selected boxes get the accent fill and unselected ones a dashed muted outline, both clipped
    // to the same 28dp chamfered square.
    Box(
        Modifier.size(28.dp).clip(Chamfer(4.dp)).then(
            if (on) Modifier.background(c.accentFill)
            else Modifier.dashedOutline(c.muted)
        ).testTag("selbox"),
        contentAlignment = Alignment.Center
    ) {
        if (on) Text("✓", color = c.onAccentFill, fontWeight = FontWeight.Bold)
    }
}
