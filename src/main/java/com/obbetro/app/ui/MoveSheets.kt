/*
 * Builds the move dialogs and the snackbar shown after a move. MoveSheet gets its rows from
 * MoveRules.targets and narrows them by the search text. It reports a tapped list through onPick
 * and a typed name through onNew. MoveSectionSheet lists the sections plus a final no-section
 * entry, and it reports the tapped entry's id and name. MoverSnack chooses between the stock
 * Snackbar, a two-button Snackbar for TwoActionSnack messages, and LoopSnack when Design.loop is
 * on; LoopSnack draws its buttons with pill.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.Repeat
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.TitleCase
import com.obbetro.shared.long
import com.obbetro.shared.s

// Icon for a list's kind.
internal fun mvKindIcon(k: String?): ImageVector = when (k) {
    "binder" -> Icons.Outlined.Folder
    "chores" -> Icons.Outlined.Repeat
    "shifts" -> Icons.Outlined.CalendarMonth
    "crew" -> Icons.Outlined.Payments
    "grocery" -> Icons.Outlined.ShoppingCart
    else -> Icons.Outlined.TaskAlt
}

/** The move-to picker. `from` is the source list; the rules live in
 *  [MoveRules], this only places them. */
@Composable
fun MoveSheet(
    n: Int,
    lists: List<Map<String, Any?>>?,
    from: Map<String, Any?>?,
    pinned: Set<Long>,
    onDismiss: () -> Unit,
    onPick: (Map<String, Any?>) -> Unit,
    onNew: (String) -> Unit,          // called with the trimmed new list name
) {
    val theme = LocalPalette.current
    // The rows come from MoveRules.targets, given the source list's id and the pinned ids; a
    // null list set counts as empty here. They are recomputed only when lists or pinned change.
    val targets = remember(lists, pinned) { MoveRules.targets(lists ?: emptyList(), from?.get("id").long(), pinned) }
    // name holds the new-list text, nameErr marks a rejected blank submit, and making records that
    // onNew has already been called. All three survive recomposition but start over when the
    // dialog leaves composition.
    var name by remember { mutableStateOf("") }
    var nameErr by remember { mutableStateOf(false) }
    var search by remember { mutableStateOf("") }          // filters the rows below
    var making by remember { mutableStateOf(false) }
    // The Done key and the "+ New List" button share this lambda. A blank or all-space name sets
    // nameErr instead of calling onNew. Otherwise onNew gets the trimmed name, so "  Trip " gives
    // "Trip". It is called at most once, because nothing in this sheet sets making back to false.
    val newList = {
        val n = name.trim()
        if (n.isEmpty()) nameErr = true else if (!making) { making = true; onNew(n) }
    }
    // confirmButton is left empty because tapping a row or the create button is the action, and
    // Close only calls onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { DlgBtn(onDismiss, primary = false) { Text("Close") } },
        title = { Text(MoveRules.title(n)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // Each edit runs the previous and the new text through TitleCase.live and
                    // keeps at most 60 characters of the result. Any edit clears nameErr, so the
                    // error border goes away as soon as the user types.
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = TitleCase.live(name, it).take(60); nameErr = false },
                        modifier = Modifier.weight(1f).heightIn(min = 44.dp).testTag("mv-newname"),
                        textStyle = LocalTextStyle.current.copy(color = theme.text, fontSize = 16.sp),
                        placeholder = { Text("New list name") },
                        isError = nameErr,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { newList() }),
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = theme.accent, unfocusedBorderColor = theme.line,
                            errorBorderColor = theme.warn, cursorColor = theme.accent,
                            focusedContainerColor = theme.card, unfocusedContainerColor = theme.card,
                            errorContainerColor = theme.card),
                        shape = chamfer6,
                    )
                    // The button is disabled once making is set, and newList checks making as
                    // well, so neither path can reach onNew twice.
                    RowBtn("+ New List", BtnKind.Primary, "mv-create", enabled = !making, onClick = newList)
                }
                // The hint names the type the new list will get: the source list's type name, or
                // the name of its kind when it has no type.
                val hint = MoveRules.hint(from)
                Text(hint, modifier = Modifier.testTag("mv-hint"), color = theme.muted, fontSize = 13.sp)
                // The search bar shows only when MoveRules asks for one.
                if (MoveRules.search(targets)) {
                    // The box appears from the 8th target on. It counts targets before filtering,
                    // so a query that narrows the rows never hides the box it was typed into.
                    OutlinedTextField(
                        value = search, onValueChange = { search = it },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp)
                            .testTag("mv-search"),
                        textStyle = LocalTextStyle.current.copy(color = theme.text, fontSize = 16.sp),
                        placeholder = { Text("Search lists") },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = theme.accent, unfocusedBorderColor = theme.line,
                            cursorColor = theme.accent, focusedContainerColor = theme.card,
                            unfocusedContainerColor = theme.card),
                        shape = chamfer6,
                    )
                }
                // The filter runs on every recomposition with the current search text; an empty
                // search is passed through to MoveRules.filter like any other.
                val rows = MoveRules.filter(targets, search)
                // The height is capped at 360dp, so long lists scroll inside the dialog instead of
                // stretching it.
                LazyColumn(modifier = Modifier.heightIn(max = 360.dp).testTag("movelist"),
                    verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The whole empty reads in words, not silence.
                    if (lists != null && rows.isEmpty())
                        // The message appears only once lists is non-null. An empty targets means
                        // no list passed MoveRules.targets; otherwise the search has filtered
                        // every target out. While lists is null, the column stays blank.
                        item { Text(if (targets.isEmpty()) "No other lists yet. Make one above." else "No list matches that.",
                            modifier = Modifier.testTag("mv-none"), color = theme.muted) }
                    // Keys are the id as text, so ids must be unique among the rows, because
                    // LazyColumn rejects duplicate keys. A tap hands the row map to onPick and is
                    // blocked only while making is set.
                    items(rows, key = { it["id"].toString() }) { l ->
                        Card(
                            modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 48.dp)
                                .clickable(enabled = !making) { onPick(l) }
                                .testTag("mov-${l["id"]}"),
                            shape = chamfer6,
                            colors = CardDefaults.cardColors(containerColor = theme.card),
                        ) {
                            Row(modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                // Any kind mvKindIcon does not name, or a missing kind, gets the
                                // TaskAlt icon.
                                Icon(mvKindIcon(l["kind"].s()), contentDescription = null,
                                    modifier = Modifier.size(16.dp), tint = theme.accent)
                                Text("${l["name"]}", modifier = Modifier.weight(1f),
                                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                                    color = theme.text, fontWeight = FontWeight.SemiBold)
                                Text(MoveLabels.trackIs(l), color = theme.muted, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        },
    )
}

/** Picks the section the chosen lists move into; they go to its top in the
 *  same order. */
@Composable
fun MoveSectionSheet(
    n: Int,
    sections: List<Map<String, Any?>>,
    noSec: String,
    at: Map<Long, Int>,
    onDismiss: () -> Unit,
    onPick: (Long?, String) -> Unit,  // (target section id, its name)
) {
    val theme = LocalPalette.current
    // sending turns on at the first tap and disables every entry, so onPick runs at most once
    // while this dialog stays composed.
    var sending = remember { mutableStateOf(false) }
    // "No section" joins the real ones as the final door.
    val doors = sections.map { Triple(it["id"].long(), it["name"].toString(), it["date"].s()) } +
        Triple(null as Long?, noSec, null)
    // The title carries the task count, so n = 1 reads "Move 1 Task to Section".
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { DlgBtn(onDismiss, primary = false) { Text("Close") } },
        title = { Text(MoveRules.secTitle(n)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("They go to the top of the section you tap, in the same order.",
                    color = theme.muted, fontSize = 13.sp)
                LazyColumn(modifier = Modifier.heightIn(max = 360.dp).testTag("day-lists"),
                    verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    items(doors, key = { it.first?.toString() ?: "0" }) { (sid, name, date) ->
                        Card(
                            modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 48.dp)
                                .clickable(enabled = !sending.value) { sending.value = true; onPick(sid, name) }
                                .testTag("into-$sid"),
                            shape = chamfer6,
                            colors = CardDefaults.cardColors(containerColor = theme.card),
                        ) {
                            Row(modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Outlined.CalendarMonth, null, Modifier.size(16.dp), tint = theme.accent)
                                Text(name, modifier = Modifier.weight(1f), maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    color = if (sid == null) theme.muted else theme.text,
                                    fontWeight = FontWeight.SemiBold)
                                // at holds counts of the moved items per section id. A section
                                // already holding some shows that count, so at = {5: 2} puts "2
                                // lists" on section 5. Otherwise the entry shows its date, if it
                                // has one, through MainListRules.monthDay. The null-id entry finds
                                // no count in at and has no date, so it shows neither.
                                if ((at[sid] ?: 0) > 0) Text("${at[sid]} lists", color = theme.muted, fontSize = 12.sp)
                                else if (date != null) Text(MainListRules.monthDay(date), color = theme.muted, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        },
    )
}

/** The mover-bar snackbar. Off Loop a two-action message gets the two-action
 *  Snackbar and anything else the plain one; on Loop it is [LoopSnack]. */
@Composable
fun MoverSnack(data: SnackbarData) {
    val t = data.visuals
    // Under Loop, every message, whether it has one action or two, goes to LoopSnack, and nothing
    // below runs.
    if (Design.loop.value) { LoopSnack(data); return }
    val two = t as? TwoActionSnack
    // Any message that is not TwoActionSnack falls back to the stock Snackbar.
    if (two == null) { Snackbar(snackbarData = data); return }
    // Both buttons share the action slot, so they sit side by side, top-aligned in one Row.
    Snackbar(
        action = {
            androidx.compose.foundation.layout.Row(verticalAlignment = androidx.compose.ui.Alignment.Top) {
                // The first button keeps the message's own label, falling back to "Undo".
                // performAction resolves the snackbar as ActionPerformed.
                TextButton(onClick = { data.performAction() }) { Text(two.actionLabel ?: "Undo") }
                // The snackbar is dismissed before onSecond runs, so its result is Dismissed, not
                // ActionPerformed.
                TextButton(onClick = { data.dismiss(); two.onSecond() },
                    modifier = Modifier.testTag("moveopen")) { Text(two.second) }
            }
        },
        dismissAction = if (t.withDismissAction) ({
            // The close icon appears only when the message sets withDismissAction, and it resolves
            // the snackbar as Dismissed.
            IconButton(onClick = { data.dismiss() }) { Icon(Icons.Outlined.Close, contentDescription = "Dismiss") }
        }) else null,
    ) { androidx.compose.material3.Text(t.message) }
}

/** The Loop-design snackbar; a two-action message gets its second pill here too. */
@Composable
private fun LoopSnack(data: SnackbarData) {
    val theme = LocalPalette.current
    val t = data.visuals
    // Near-ink fill whichever way the theme leans, white copy either way; the
    // actions take the accent fill.
    val ink = if (theme.dark) Color(0xFF0B0D24) else theme.ink
    // White is used for the message text. At reduced alpha, it also draws the border and the close
    // icon.
    val off = Color.White
    // shadow, clip, background and border all use LoopShapes.card, in that order, so the fill and
    // the outline follow the same corners. The end padding (6dp) is smaller than the start padding
    // (16dp), so the trailing pills sit near the edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(14.dp, LoopShapes.card)
            .clip(LoopShapes.card)
            .background(ink)
            .border(1.dp, off.copy(alpha = 0.10f), LoopShapes.card)
            .padding(start = 16.dp, end = 6.dp)
            .heightIn(min = 52.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the message all the width the pills leave. Long text wraps instead of
        // pushing the pills out.
        Text(t.message, modifier = Modifier.weight(1f).padding(vertical = 12.dp),
            color = off, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        // Same two doors; a one-shot message keeps its single door.
        t.actionLabel?.let { pill(theme, it) { data.performAction() } }
        (t as? TwoActionSnack)?.let { two ->
            pill(theme, two.second, Modifier.testTag("moveopen")) {
                // Dismiss runs before onSecond, as in MoverSnack. There is no "Undo" fallback
                // here, so a TwoActionSnack with a null actionLabel gets only this pill.
                data.dismiss(); two.onSecond()
            }
        }
        // A visible ✕ when the message asks for a dismiss action.
        if (t.withDismissAction) {
            // The 36dp circle carries the "Dismiss" description, and the icon inside has none, so
            // the control is announced once.
            androidx.compose.foundation.layout.Box(
                modifier = Modifier.size(36.dp).clip(LoopShapes.circle)
                    .clickable { data.dismiss() }.semantics { contentDescription = "Dismiss" },
                contentAlignment = androidx.compose.ui.Alignment.Center,
            ) {
                Icon(Icons.Outlined.Close, null, Modifier.size(18.dp),
                    tint = off.copy(alpha = 0.75f))
            }
        }
    }
}

/**
 * A pill-shaped action button for LoopSnack. The caller's modifier comes first, so a testTag it
 * adds covers the whole pill. Height, clip, fill, click and padding follow, so the full 34dp shape
 * is tappable. The label is kept to one line.
 */
@Composable
private fun pill(theme: Palette, label: String, modifier: Modifier = Modifier,
    onClick: () -> Unit) {
    Box(modifier = modifier.height(34.dp).clip(LoopShapes.pill)
        .background(theme.accentFill).clickable { onClick() }.padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center) {
        Text(label, color = theme.onAccentFill, fontSize = 14.sp,
            fontWeight = FontWeight.Bold, maxLines = 1)
    }
}
