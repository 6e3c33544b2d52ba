/*
 * Shows custom list types as rows, and drives editing through two pieces of state: edit, the map
 * open in ListTypeSheet, and deleting, the type waiting for confirmation. Saving closes the sheet
 * and passes the old and new maps to saveType inside c.act. Confirming a delete clears both states
 * before deleteType runs; both calls receive onChanged, which defaults to c.refresh. ListTypeSheet
 * keeps name, icon, features and preset in its own remembered state, seeded from the type map when
 * the sheet first enters composition. It emits {name, icon, features} only when the name is not
 * blank. Edit, delete and new controls appear only when adult is true.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.J
import com.obbetro.shared.TitleCase
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.s

// Custom list types card and the new/edit type sheet.

@Composable
fun TypesCard(
    c: Ctx,
    types: List<Map<String, Any?>>,
    adult: Boolean,
    showIntro: Boolean = true,
    onChanged: () -> Unit = c.refresh,
    newSignal: Int = 0,
) {
    // The palette supplies every colour used in the card.
    val t = LocalPalette.current
    // Null means the sheet is closed. An empty J.obj() (no id) opens it as a new type, and a row's
    // own map opens it in edit mode.
    var edit by remember { mutableStateOf<Map<String, Any?>?>(null) }
    // Set from either a row's trash button or the sheet's delete row. While it is non-null the
    // confirm dialog shows, possibly on top of the open sheet.
    var deleting by remember { mutableStateOf<Map<String, Any?>?>(null) }
    // A positive newSignal opens the new-type sheet.
    LaunchedEffect(newSignal) { if (newSignal > 0) edit = J.obj() }

    // Rows, the empty note and the New Type button are spaced 10dp apart.
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Callers that already explain custom types can pass showIntro = false.
        if (showIntro) {
            Text(
                "Make your own kinds of list, like Packing or Work orders, and pick what they can do.",
                color = t.muted, fontSize = 13.sp,
            )
        }
        // For adults, the New Type button still shows below this note.
        if (types.isEmpty()) {
            Text("No custom types yet.", color = t.muted, modifier = Modifier.testTag("notypes"))
        }
        // The row tag uses the type id, while the edit and trash tags further in use the type
        // name.
        types.forEach { ty ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .testTag("types-${ty["id"]}"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // A 36dp chamfered tile that frames the type's icon.
                Box(
                    Modifier
                        .size(36.dp)
                        .clip(chamfer6)
                        .background(t.bg)
                        .border(1.dp, t.line, chamfer6),
                    contentAlignment = Alignment.Center,
                ) {
                    // A null or unknown icon name renders as the folder icon through TypeIcons.of.
                    Icon(
                        TypeIcons.of(s(ty["icon"])), null,
                        Modifier.size(20.dp), tint = t.accent,
                    )
                }
                // Weight 1f makes the text column take the leftover width, so Edit and trash sit
                // at the row's end.
                Column(Modifier.weight(1f)) {
                    Text(ty["name"].toString(), color = t.text, fontWeight = FontWeight.Bold)
                    // A missing or non-array "features" value gives an empty list. The lists count
                    // passed to rowLine defaults to 0 when absent.
                    val f = strs(ty["features"])
                    Text(
                        ListTypeRules.rowLine(f, long_(ty["lists"]) ?: 0L),
                        color = t.muted, fontSize = 13.sp,
                    )
                }
                // Non-adults see the rows read-only, with no edit or delete controls.
                if (adult) {
                    // Passes the row map itself, so the sheet sees its id and opens in edit mode.
                    RowBtn("Edit", BtnKind.Text, "types-edit-${ty["name"]}") { edit = ty }
                    // Only marks the type; the dialog further down does the confirming.
                    TrashBtn(ty) { deleting = ty }
                }
            }
        }
        if (adult) {
            RowBtn("+ New Type", tag = "ty-new") { edit = J.obj() }
        }
    }

    // Drawn after the Column, so the dialog sits over the card. onSave clears edit first so the
    // sheet closes before the save runs. saveType gets both the original map (with its id when
    // editing) and the new object.
    edit?.let { ty ->
        ListTypeSheet(
            t = ty,
            onDismiss = { edit = null },
            toast = c.toast,
            onDelete = { deleting = ty },
            onSave = { nt ->
                edit = null
                c.act { saveType(c, ty, nt, onChanged) }
            },
        )
    }

    // Delete confirmation, shown outside the sheet so it works from both the
    // card row and the sheet.
    deleting?.let { ty ->
        val n = long_(ty["lists"]) ?: 0L
        // n, the number of lists using the type (0 when missing), picks the warning text through
        // delBody.
        AlertDialog(
            onDismissRequest = { deleting = null },
            modifier = Modifier.testTag("types-del-dlg"),
            title = { Text("Delete ${ty["name"]}?", color = t.text) },
            text  = { Text(ListTypeRules.delBody(n), color = t.muted) },
            confirmButton = {
                DangerBtn({
                    // Clearing edit too means a delete confirmed from inside the sheet also closes
                    // the sheet behind the dialog.
                    deleting = null; edit = null
                    // Runs through c.act, the same way saveType does.
                    c.act { deleteType(c, ty, onChanged) }
                }, Modifier.testTag("types-del-ok")) { Text("Delete") }
            },
            dismissButton = { DlgBtn({ deleting = null }, primary = false) { Text("Cancel") } },
        )
    }
}

/**
 * Turns each element into text with toString; a missing or non-array value yields an empty list.
 */
private fun strs(v: Any?): List<String> =
    a(v)?.map { it.toString() } ?: emptyList()

/**
 * A 44dp chamfered delete button, used both in the card rows and in the sheet's delete row. Its
 * spoken label names the type.
 */
@Composable
private fun TrashBtn(ty: Map<String, Any?>, onClick: () -> Unit) {
    val t = LocalPalette.current
    Box(
        Modifier
            .size(44.dp)
            .clip(chamfer6)
            .border(1.dp, t.line, chamfer6)
            .clickable(onClick = onClick)
            .semantics { contentDescription = "Delete ${ty["name"]}" }
            .testTag("types-trash-${ty["name"]}"),
        contentAlignment = Alignment.Center,
    ) { Icon(Icons.Outlined.Delete, null, Modifier.size(20.dp), tint = t.danger) }
}

@Composable
fun ListTypeSheet(
    t: Map<String, Any?>,
    onDismiss: () -> Unit,
    toast: (String) -> Unit,
    // When set (and the type is not new), the sheet shows a delete row.
    onDelete: (() -> Unit)?,
    // onSave receives the new-type object {name, icon, features}.
    onSave: (Map<String, Any?>) -> Unit,
) {
    // The name palette is used because t already holds the type map in this composable.
    val palette = LocalPalette.current
    // No id means a new type. This one flag picks the title, the seeded features and preset,
    // "Start from" versus "Reset to", whether the delete row shows and the save label.
    val isNew = t["id"] == null
    // Seeded once from the map; later typing lives only in this state until save.
    var name by remember { mutableStateOf(t["name"]?.toString() ?: "") }
    // Unknown icons fall back to "folder".
    var icon by remember {
        // Only a key present in TypeIcons.PATHS is kept, so the picker always has exactly one tile
        // selected.
        mutableStateOf(s(t["icon"]).let { if (it != null && TypeIcons.PATHS.containsKey(it)) it else "folder" })
    }
    var features by remember {
        mutableStateOf(
            if (isNew) TypeRules.PRESETS.getValue("todo")
            else TypeRules.clean(strs(t["features"]))
        )
    }
    // The chosen starting preset; "todo" for a new type.
    var preset by remember { mutableStateOf(if (isNew) "todo" else null) }

    // The whole form sits in the dialog's text slot and scrolls, since the feature list can
    // outgrow the screen.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("types-sheet"),
        title = { Text(if (isNew) "New Type" else "Edit Type", color = palette.text) },
        text = {
            Column(
                Modifier
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Each keystroke passes the previous and new text to TitleCase.live, then cuts the
                // result to 40 characters.
                OutlinedTextField(
                    name, { name = TitleCase.live(name, it).take(40) },
                    Modifier.fillMaxWidth().testTag("types-name"),
                    label = { Text("Name") },
                    placeholder = { Text("e.g. Packing, Work orders", color = palette.muted) },
                    singleLine = true,
                )

                // Caps supplies the section label above each picker group.
                Caps("Icon")
                Picks {
                    // PATHS was built with linkedMapOf, so the tiles appear in the order the icons
                    // are declared.
                    TypeIcons.PATHS.keys.forEach { glyph ->
                        val on = icon == glyph
                        Box(
                            Modifier
                                .size(44.dp)
                                .clip(chamfer6)
                                .background(if (on) palette.accent.copy(alpha = 0.13f) else palette.card)
                                .border(if (on) 2.dp else 1.dp, if (on) palette.accent else palette.line, chamfer6)
                                .clickable(role = Role.RadioButton) { icon = glyph }
                                .semantics {
                                    // Together with the radio-button role, this lets accessibility
                                    // services announce which icon is chosen.
                                    selected = on
                                    contentDescription = TypeIcons.NAMES.getValue(glyph)
                                }
                                .testTag("types-i-$glyph"),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                TypeIcons.of(glyph), null, Modifier.size(22.dp),
                                tint = if (on) palette.accent else palette.text,
                            )
                        }
                    }
                }

                // For an existing type, the same chips reset its features instead of seeding them.
                Caps(if (isNew) "Start from" else "Reset to")
                Picks {
                    // Each entry yields a key and a chip label.
                    ListTypeRules.STARTS.forEach { (key, label) ->
                        Pick(
                            label, preset == key, "types-preset-$key",
                        ) {
                            preset = key
                            // Replaces the feature set wholesale, so any switches toggled earlier
                            // are lost. The chip then stays highlighted until a feature is
                            // toggled.
                            features = TypeRules.PRESETS.getValue(key)
                        }
                    }
                }

                Caps("What This List Can Do")
                // One switch row per feature, with an uppercase header whenever
                // the category changes.
                var lastCat = ""
                // lastCat starts empty, so the first entry always gets a header. A header appears
                // once per category only if FEATS keeps same-category entries next to each other.
                ListTypeRules.FEATS.forEach { (cat, key, label, detail) ->
                    if (cat != lastCat) {
                        Text(
                            cat.uppercase(),
                            color = palette.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                            letterSpacing = 0.8.sp,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                        lastCat = cat
                    }
                    // Read from the current features on each recomposition, so a preset pick
                    // updates every switch at once.
                    val on = features.contains(key)
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(chamfer6)
                            .clickable(role = Role.Switch) {
                                // Tapping the row and flipping the switch both run the same
                                // toggle, and either result passes through TypeRules.clean.
                                features = TypeRules.clean(
                                    if (on) features - key else features + key)
                                // Any manual change clears the preset, so no starting chip shows
                                // as selected afterwards.
                                preset = null
                            }
                            .padding(vertical = 4.dp)
                            .testTag("types-f-$key"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(label, color = palette.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            Text(detail, color = palette.muted, fontSize = 12.sp)
                        }
                        Switch(
                            checked = on,
                            onCheckedChange = {
                                features = TypeRules.clean(
                                    if (on) features - key else features + key)
                                preset = null
                            },
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = palette.onAccentFill, checkedTrackColor = palette.accentFill,
                            ),
                        )
                    }
                }

                // TypesCard always passes onDelete, so in practice this row shows whenever an
                // existing type is edited.
                if (!isNew && onDelete != null) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 6.dp)
                            .testTag("ty-delbox"),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // The same lists count, defaulting to 0, that the confirm dialog uses.
                        val n = long_(t["lists"]) ?: 0L
                        Text(
                            ListTypeRules.usesNote(n), Modifier.weight(1f),
                            color = palette.muted, fontSize = 13.sp,
                        )
                        // onDelete only sets the card's deleting state. The sheet stays open under
                        // the dialog until a confirm clears both.
                        TrashBtn(t, onDelete)
                    }
                }
            }
        },
        confirmButton = {
            DlgBtn({
                // A blank or whitespace-only name shows a toast and keeps the sheet open without
                // calling onSave.
                if (name.isBlank()) { toast("Give the type a name"); return@DlgBtn }
                // The name is trimmed, and features are copied into a mutable list for the body.
                onSave(J.obj("name" to name.trim(), "icon" to icon, "features" to features.toMutableList()))
            }, Modifier.testTag("types-save"), primary = true) { Text(if (isNew) "Save Type" else "Save Changes") }
        },
        dismissButton = { DlgBtn(onDismiss, primary = false) { Text("Cancel") } },
    )
}
