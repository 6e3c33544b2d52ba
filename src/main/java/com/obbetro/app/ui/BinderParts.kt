/*
 * Compose pieces for a binder screen: a breadcrumb row, notes text with tappable links, an editor
 * for one custom field, and three dialogs for naming a new folder, a new page or a saved layout.
 * Folders, fields and layouts arrive as untyped maps read by key, and the editors never change
 * them in place. Each edit copies the map with toMutableMap, sets one key and hands the copy to
 * onChange, so the caller owns the stored state. Each dialog keeps its own draft in
 * rememberSaveable and sends closing through discardGuard with a flag saying whether the draft
 * differs from its start. Each dialog's commit calls onEmpty for a blank name and otherwise passes
 * the trimmed name on.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obbetro.shared.BinderNames
import com.obbetro.shared.FieldName
import com.obbetro.shared.TitleCase
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.o

/** The JSON objects of an array value; anything that is not an object is skipped. */
internal fun bObjs(v: Any?): List<Map<String, Any?>> =
    a(v)?.mapNotNull { o(it) } ?: emptyList()

/** Tappable path from the binder root to the open folder; the current crumb is bold. */
@Composable
fun BinderCrumbs(root: String, path: List<Map<String, Any?>>, at: Long?, modifier: Modifier = Modifier, onGo: (Long?) -> Unit) {
    val p = LocalPalette.current
    FlowRow(modifier, verticalArrangement = Arrangement.Center) {
        // The crumb list starts with the root paired with a null id, then one pair per path entry:
        // its id read with long_ and its name as text. A two-folder path gives three crumbs and
        // two separators, and a missing name shows as the text "null".
        listOf<Pair<Long?, String>>(null to root).plus(path.map { long_(it["id"]) to it["name"].toString() })
            .forEachIndexed { i, (id, segName) ->
                if (i > 0) Text(" \u203a ", color = p.muted, fontSize = 13.sp,
                    modifier = Modifier.padding(vertical = 10.dp))
                // With no folder open the root is the current crumb
                val here = if (at == null) i == 0 && path.isEmpty() else id == at
                // When at is null but the path is not empty, no crumb is bold. Every crumb is
                // clickable, the current one included, and the root crumb sends null to onGo.
                Text(segName, color = if (here) p.text else p.accent,
                    fontWeight = if (here) FontWeight.Bold else FontWeight.Normal, fontSize = 13.sp,
                    modifier = Modifier.clickable { onGo(id) }.padding(horizontal = 2.dp, vertical = 10.dp))
            }
    }
}

/** Notes text with detected links underlined in the accent colour; tapping a link opens it. */
@Composable
fun BinderNotesText(text: String) {
    val p = LocalPalette.current
    // linkParts splits the text into parts in order. A part with an href is wrapped in a URL link
    // annotation with the accent underline style, and any other part is appended as plain text, so
    // the text reads exactly as given.
    Text(buildAnnotatedString { BinderCore.linkParts(text).forEach { part -> part.href?.let {
        withLink(LinkAnnotation.Url(it, TextLinkStyles(SpanStyle(color = p.accent, textDecoration = TextDecoration.Underline)))) { append(part.text) }
    } ?: append(part.text) } }, color = p.text, modifier = Modifier.testTag("bd-vnotes"))
}

/** Editor for one custom field: its name and kind, its value, and the One-off toggle. */
@Composable
fun BinderFieldEditor(
    f: Map<String, Any?>, n: Int, names: List<FieldName>, onPage: List<String>,
    onForget: (String) -> Unit, onChange: (Map<String, Any?>) -> Unit,
    onCopy: () -> Unit, onMenu: () -> Unit,
) {
    val p = LocalPalette.current
    val ctx = LocalContext.current
    // Held with remember rather than rememberSaveable, so an open kind menu closes when the
    // activity is recreated.
    var kindOpen by remember { mutableStateOf(false) }
    // A missing type counts as "text". The same value picks the kind label and chooses between the
    // date row and the plain value field.
    val type = f["type"]?.toString() ?: "text"
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier.fillMaxWidth().clip(Chamfer6).border(1.dp, p.line, Chamfer6)
            .padding(8.dp).testTag("bd-field-$n"),
    ) {
        // Name, kind menu and overflow button
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // A null name becomes the string "null" here.
            val nm = f["name"].toString()
            // The second callback gets a suggested FieldName and writes its name and type in one
            // copy, so picking a known name also takes its kind. The third gets typed text and
            // changes only the name.
            FieldNameBox(nm, names, onPage, Modifier.weight(1f), "bd-fname-$n",
                onForget,
                { f.toMutableMap().apply { this["name"] = it.name; this["type"] = it.type }.let(onChange) },
                { f.toMutableMap().apply { this["name"] = it }.let(onChange) },
            )
            Box(contentAlignment = Alignment.TopStart) {
                Row(Modifier.heightIn(min = 44.dp).clip(Chamfer6).border(1.dp, p.line, Chamfer6)
                    .clickable(onClickLabel = "Kind") { kindOpen = true }.padding(horizontal = 10.dp).testTag("bd-fkind-$n"),
                    verticalAlignment = Alignment.CenterVertically) {
                    // A type with no entry in TYPE_NAMES is labelled "Text".
                    Text(BinderCore.TYPE_NAMES[type] ?: "Text", color = p.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Icon(Icons.Default.ArrowDropDown, null, tint = p.muted)
                }
                DropdownMenu(kindOpen, { kindOpen = false }, shape = Design.menu(MaterialTheme.shapes.extraSmall),
                    containerColor = p.bg2) {
                    // Every entry in TYPES needs an entry in TYPE_NAMES, or the !! throws while
                    // the menu is built. Choosing a kind changes only "type" and leaves "value" as
                    // it was.
                    BinderCore.TYPES.forEach { t -> DropdownMenuItem(text = { Text(BinderCore.TYPE_NAMES[t]!!, color = p.text) },
                        onClick = { kindOpen = false; f.toMutableMap().apply { this["type"] = t }.let(onChange) },
                        modifier = Modifier.testTag("bd-kind-$t")) }
                }
            }
            // The overflow button only calls onMenu. The field name goes into the icon's
            // description so each field's button can be told apart.
            IconButton(onMenu, Modifier.testTag("bd-fmore-$n")) { Icon(Icons.Default.MoreHoriz, "More for ${f["name"]}", tint = p.muted) }
        }
        // Value: a date picker row for date fields, a plain text field otherwise, then the copy button
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // A missing value reads as an empty string, and blank is treated as not set in both
            // branches below.
            val cur = f["value"]?.toString() ?: ""
            // Only "date" gets the picker row. Switching a date field to another kind keeps the
            // stored date string, which then shows in the plain field.
            if (type == "date") {
                Row(Modifier.weight(1f).heightIn(min = 52.dp).clip(Chamfer6)
                    .border(1.dp, p.line, Chamfer6)
                    .clickable(onClickLabel = "Pick a Date") {
                        // The picker title is the field name, or "Date" when the name is blank. A
                        // blank current value is passed as null, and the string handed back is
                        // stored as the value.
                        DatePick.pick(f["name"]?.toString()?.takeIf { it.isNotBlank() } ?: "Date", cur.ifBlank { null },
                            DatePickRules.Kind.ANY) { iso ->
                            f.toMutableMap().apply { this["value"] = iso }.let(onChange) } }
                    .padding(horizontal = 14.dp).testTag("bd-fval-$n"), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.CalendarMonth, null, Modifier.size(20.dp), tint = p.muted)
                    Spacer(Modifier.width(10.dp))
                    val isHint = cur.isBlank()
                    // A stored value goes through fmtDate for display. A blank one shows the muted
                    // hint instead.
                    Text(if (isHint) "Pick a Date" else BinderCore.fmtDate(cur), color = if (isHint) p.muted else p.text,
                        modifier = Modifier.weight(1f))
                    // Clearing sets the value to an empty string rather than removing the key,
                    // which brings the hint back.
                    if (cur.isNotBlank()) IconButton({ f.toMutableMap().apply { this["value"] = "" }.let(onChange) }) {
                        Icon(Icons.Default.Close, "Clear", tint = p.muted) }
                }
            } else {
                // Every keystroke is written into "value" at once through onChange.
                PlainField(cur, { f.toMutableMap().apply { this["value"] = it }.let(onChange) }, "Value",
                    Modifier.weight(1f), id = "bd-fval-$n")
            }
            // onCopy takes no argument, so the caller decides what text to copy.
            IconButton(onCopy, Modifier.testTag("bd-fcopy-$n")) {
                Icon(Icons.Outlined.ContentCopy, "Copy ${f["name"]}", tint = p.cyan) }
        }
        // One-off toggle with an info button that shows or hides its explanation
        val once = BinderNames.isOnce(f)
        // The explanation starts hidden and is shown per field, since each editor remembers its
        // own flag.
        var tipOpen by remember { mutableStateOf(false) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The whole row handles the toggle and the Checkbox gets a null callback, so one tap
            // changes the value once. The new Boolean is stored under "once".
            Row(Modifier.heightIn(min = 44.dp).toggleable(once, role = Role.Checkbox) {
                f.toMutableMap().apply { this["once"] = it }.let(onChange)
            }.padding(end = 6.dp).testTag("bd-once-$n"), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(once, null, colors = CheckboxDefaults.colors(checkedColor = p.accent,
                    uncheckedColor = p.muted, checkmarkColor = p.onAccentFill))
                Text("One-off", color = p.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            // The same button shows and hides the tip, and the accent tint marks it as open.
            IconButton({ tipOpen = !tipOpen }, Modifier.size(44.dp).testTag("bd-oncei-$n")) {
                Icon(Icons.Outlined.Info, "What is One-off?",
                    modifier = Modifier.size(22.dp), tint = if (tipOpen) p.accent else p.muted) }
        }
        // The 13dp start padding leaves room for the 3dp accent bar drawn behind the text.
        if (tipOpen) Text("Tick this for a field you won't use often. It won't be added to your frequently used fields.",
            modifier = Modifier.fillMaxWidth().background(p.bg2).drawBehind {
                // The bar is drawn at the left edge and as tall as the tip, however many lines the
                // text wraps to.
                drawRect(p.accent, size = Size(3.dp.toPx(), size.height)) }
                .padding(start = 13.dp, top = 8.dp, end = 10.dp, bottom = 8.dp)
                .testTag("bd-oncetip-$n"),
            color = p.muted, fontSize = 13.sp)
    }
}

/** Dialog to name a new folder and pick its colour. */
@Composable
fun BinderFolderDialog(parent: String?, name0: String?, color0: String?,
    onDismiss: () -> Unit, onEmpty: () -> Unit, onAdd: (String, String) -> Unit,
) {
    val p = LocalPalette.current
    // name0 and color0 prefill the draft. Without them the name starts empty and the colour starts
    // as the first entry of BinderColors.
    var name by rememberSaveable { mutableStateOf(name0 ?: "") }
    var folderColor by rememberSaveable { mutableStateOf(color0 ?: BinderColors.first()) }
    // The draft counts as changed when the trimmed name or the colour differs from the starting
    // values. With name0 "Tax", typing "Tax " still counts as unchanged. The returned handler
    // serves both outside taps and Cancel.
    val tryDismiss = discardGuard(name.trim() != (name0 ?: "").trim() || folderColor != (color0 ?: BinderColors.first()), onDismiss)
    // A blank name calls onEmpty instead of onAdd, and what follows is left to the caller. The
    // trailing Unit makes the lambda's type () -> Unit so it can be passed to DlgBtn.
    val commit = { if (name.isBlank()) onEmpty() else onAdd(name.trim(), folderColor); Unit }
    AlertDialog(onDismissRequest = tryDismiss, modifier = Modifier.testTag("bd-newfolder"),
        properties = KeepOpen,
        title = { Text(if (parent != null) "New Folder in $parent" else "New Folder", color = p.text) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // TitleCase.live gets both the previous and the new text and returns what is kept.
            OutlinedTextField(name, { name = TitleCase.live(name, it) }, Modifier.fillMaxWidth().testTag("name"),
                label = { Text("Folder Name") },
                placeholder = { Text("Name it anything", color = p.muted) },
                singleLine = true, shape = Chamfer6,
                colors = OutlinedTextFieldDefaults.colors(focusedTextColor = p.text, unfocusedTextColor = p.text,
                    cursorColor = p.accent, focusedBorderColor = p.accent, unfocusedBorderColor = p.line,
                    focusedLabelColor = p.accent, unfocusedLabelColor = p.muted))
            Text("Colour", color = p.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // Colour swatches; the chosen one gets a ring in the text colour
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Colours are compared ignoring case, so a stored colour in different letter case
                // still marks its swatch.
                BinderColors.forEach { c ->
                    Box(
                        Modifier.size(24.dp).clip(Chamfer6).background(hex(c)
                            ).border(2.dp, if (c.equals(folderColor, true)) p.text else Color.Transparent, Chamfer6)
                            .clickable { folderColor = c }.semantics {
                                // Screen readers hear each swatch's colour value and whether it is
                                // the chosen one.
                                contentDescription = "Colour $c"
                                selected = c.equals(folderColor, ignoreCase = true)
                            })
                }
            }
        } },
        confirmButton = { DlgBtn(commit, Modifier.testTag("ok"), primary = true) { Text("Create") } },
        dismissButton = { DlgBtn(tryDismiss, primary = false) { Text("Cancel") } },
    )
}

/** Dialog to name a new page, optionally starting from a saved layout; holding a layout deletes it. */
@Composable
fun BinderNewPageDialog(layouts: List<Map<String, Any?>>, onDismiss: () -> Unit, onEmpty: () -> Unit, onDeleteLayout: (Long) -> Unit,
    onAdd: (String, Long?) -> Unit,
) {
    val p = LocalPalette.current
    var name by rememberSaveable { mutableStateOf("") }
    // null means Blank Page, and a layout is chosen by its id read with long_.
    var layoutPick by rememberSaveable { mutableStateOf<Long?>(null) }
    // Typing a name or choosing a layout counts as a change worth guarding.
    val tryDismiss = discardGuard(name.isNotBlank() || layoutPick != null, onDismiss)
    val commit = { if (name.isBlank()) onEmpty() else onAdd(name.trim(), layoutPick); Unit }
    AlertDialog(onDismissRequest = tryDismiss, modifier = Modifier.testTag("bd-newpage"),
        properties = KeepOpen,
        title = { Text("New Page", color = p.text) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            PlainField(name, { name = TitleCase.live(name, it) }, "Page Name", id = "name", placeholder = "Name it anything")
            // The layout section only appears when there are saved layouts. Blank Page sets the
            // choice back to null.
            if (layouts.isNotEmpty()) {
                Caps("Start from a Layout \u00b7 Hold to Delete")
                Picks {
                    Pick("Blank Page", layoutPick == null) { layoutPick = null }
                    layouts.forEach { l ->
                        val nf = a(l["fields"])?.size ?: 0
                        // A layout is shown as chosen when its id, read with long_, equals the
                        // current choice.
                        Box(Modifier.clip(Chamfer6).background(if (layoutPick == long_(l["id"])) p.accentFill else p.card)
                            .border(1.dp, p.line, Chamfer6)
                            .combinedClickable(onLongClick = { long_(l["id"])?.let { onDeleteLayout(it) } }) {
                                // A plain tap makes this layout the starting point.
                                layoutPick = long_(l["id"]) }
                            .padding(horizontal = 12.dp, vertical = 8.dp)
                            .testTag("bnd-layout-${l["id"]}"), contentAlignment = Alignment.TopStart) {
                            // plural picks the singular or plural word from the count, so a layout
                            // with one field reads "(1 field)" in the label.
                            Text("${l["name"]} (${BinderCore.plural(nf, "field", "fields")})", color = if (layoutPick == long_(l["id"])) p.onAccentFill else p.text,
                                fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
            // Fixed text that tells the user what the page can hold.
            Text("Next you can add Notes and up to 10 custom fields you name yourself.", color = p.muted, fontSize = 13.sp)
        } },
        confirmButton = { DlgBtn(commit, Modifier.testTag("ok"), primary = true) { Text("Create") } },
        dismissButton = { DlgBtn(tryDismiss, primary = false) { Text("Cancel") } },
    )
}

/** Save the page's field shape (names + kinds, never values) as a reusable Layout. */
@Composable
fun BinderLayoutDialog(count: Int, onDismiss: () -> Unit, onEmpty: () -> Unit, onSave: (String) -> Unit) {
    val p = LocalPalette.current
    var name by rememberSaveable { mutableStateOf("") }
    // Only a non-blank name counts as a change, because there is nothing else to edit.
    val tryDismiss = discardGuard(name.isNotBlank(), onDismiss)
    // A blank name calls onEmpty, and otherwise onSave gets the trimmed name.
    val commit = { if (name.isBlank()) onEmpty() else onSave(name.trim()); Unit }
    AlertDialog(onDismissRequest = tryDismiss,
        modifier = Modifier.testTag("bd-layoutdlg"), properties = KeepOpen,
        title = { Text("Save as Layout", color = p.text) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            PlainField(name, { name = TitleCase.live(name, it) }, "Layout Name", id = "name", placeholder = "Name it anything")
            // count is used only for this text and is worded with plural, for example "1 field
            // name" or "3 field names".
            Text("Keeps the ${BinderCore.plural(count, "field name", "field names")} and kinds, not what's typed in them. Pick it when you add the next page in this binder.",
                color = p.muted, fontSize = 13.sp)
        } },
        confirmButton = { DlgBtn(commit, Modifier.testTag("ok"), primary = true) { Text("Save") } },
        dismissButton = { DlgBtn(tryDismiss, primary = false) { Text("Cancel") } },
    )
}
