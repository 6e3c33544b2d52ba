/*
 * Compose pieces for choosing a countdown kind: an icon for a kind, a collapsed row showing the
 * current kind, a dialog grid of every kind plus a "None" entry, and a preset chooser for the
 * chosen kind. Kinds travel as string keys and are resolved through CdRules.kindOf, and a key that
 * resolves to null is shown as "None". The caller owns the current kind and preset strings, passes
 * them in, and gets choices back through onPick callbacks.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CdKindIcon(kind: String, size: Dp = 18.dp, modifier: Modifier = Modifier) {
    // When the key does not resolve, the composable emits nothing and takes no space, so callers
    // can pass any key without checking it first.
    val k = CdRules.kindOf(kind) ?: return
    val palette = LocalPalette.current
    val icon = CdKindUi.icon(k)
    // The tint depends on palette.dark, so the same kind gets a different accent in dark and light
    // themes.
    val accent = CdKindUi.accent(k, palette.dark)
    Icon(
        imageVector = icon,
        contentDescription = null,
        modifier = modifier.size(size).testTag("cd-ki-" + k.key),
        tint = accent
    )
}

/**
 * The collapsed type picker: a single clickable row, at least 44dp tall,
 * showing the current kind.
 */
@Composable
fun CdTypeRow(kind: String, onClick: () -> Unit) {
    val palette = LocalPalette.current
    val k = CdRules.kindOf(kind)
    val label = k?.label ?: "None"
    val shape = Design.shape(Chamfer6, 12.dp)
    val trigger = Modifier
        .fillMaxWidth()
        .heightIn(min = 44.dp)
        .clip(shape)
        .background(palette.card)
        .border(1.dp, palette.line, shape)
        .clickable(onClick = onClick)
        .padding(horizontal = 12.dp)
    // Screen readers hear "Type: " plus the label, for example "Type: None" when the kind does not
    // resolve.
    Row(
        modifier = trigger.semantics { contentDescription = "Type: " + (k?.label ?: "None") }
            .testTag("cd-type"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon and its 10dp gap appear only for a resolved kind, so a "None" label starts
        // right at the 12dp padding.
        if (k != null) {
            CdKindIcon(kind, size = 22.dp)
            Spacer(Modifier.width(10.dp))
        }
        // The weight takes all spare width, which pushes the chevron to the far end of the row.
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = palette.text,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
        Text("›", color = palette.muted, fontSize = 22.sp)
    }
}

@Composable
fun CdTypeSheet(kind: String, onPick: (String) -> Unit, onDismiss: () -> Unit) {
    val palette = LocalPalette.current
    // The empty key is placed first so it becomes the "None" cell, followed by every kind in KINDS
    // order.
    val keys = listOf("") + CdRules.KINDS.map { it.key }
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("cd-typesheet"),
        title = { Text("Pick a Type", color = palette.text) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keys are laid out two per row, so 5 kinds plus None give 3 full rows, while 4
                // kinds plus None leave a single cell in the last row.
                keys.chunked(2).forEach { row ->
                    // Row height follows the tallest cell.
                    Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        row.forEach { key ->
                            val k = CdRules.kindOf(key)
                            val label = k?.label ?: "None"
                            // Selection compares the raw key, so passing kind "" highlights the
                            // "None" cell.
                            val sel = key == kind
                            val shape = Design.shape(Chamfer6, 12.dp)
                            // fillMaxHeight inside an IntrinsicSize.Min row gives both cells the
                            // taller cell's height, and that height is never below 48dp.
                            val cell = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .heightIn(min = 48.dp)
                                .clip(shape)
                                .background(palette.card)
                                .border(if (sel) 2.dp else 1.dp, if (sel) palette.accent else palette.line, shape)
                                .clickable { onPick(key) }
                                .padding(horizontal = 10.dp, vertical = 4.dp)
                                .semantics {
                                    selected = sel
                                    contentDescription = label
                                }
                                .testTag("cd-kind-" + key.ifEmpty { "none" })
                            Row(cell, verticalAlignment = Alignment.CenterVertically) {
                                if (k != null) {
                                    CdKindIcon(key, size = 22.dp)
                                } else {
                                    // The dash is as wide as the 22dp icon, which keeps the labels
                                    // in "None" and kind cells aligned.
                                    Text(
                                        "—",
                                        modifier = Modifier.width(22.dp),
                                        color = palette.muted,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    label,
                                    color = palette.text,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold,
                                    lineHeight = 15.sp,
                                    overflow = TextOverflow.Ellipsis,
                                    softWrap = label.contains(' '),
                                    maxLines = if (label.contains(' ')) 2 else 1
                                )
                            }
                        }
                        // A lone cell in the last row is padded by an equal-weight spacer, so it
                        // keeps half the width instead of stretching across the row.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { DlgBtn(onDismiss) { Text("Cancel") } }
    )
}

@Composable
fun CdPresets(kind: String, preset: String, onPick: (CdRules.Preset?) -> Unit) {
    // Nothing is drawn, not even the heading, when the kind does not resolve or has no presets.
    val k = CdRules.kindOf(kind) ?: return
    if (k.presets.isEmpty()) return
    Caps("Pick One")
    Picks {
        k.presets.forEach { p ->
            val label = p.emoji + " " + p.label
            // A preset is selected when its key equals the current preset string.
            Pick(label, preset == p.key, "cd-pre-" + p.key, onClick = { onPick(p) })
        }
        // "Custom" is selected when preset is empty and reports null, so a preset string that
        // matches no key leaves nothing selected.
        Pick("Custom", preset.isEmpty(), "cd-pre-custom", onClick = { onPick(null) })
    }
}
