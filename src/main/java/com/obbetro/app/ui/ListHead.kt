/*
 * Draws a list screen's header pieces: a title row and a pin toggle. The title row reads the list
 * map's name, id and members. When ListHeadOps.canRename allows it, tapping the name swaps the
 * text for an inline editor, and committing passes the typed name through ListHeadRules.renameTo
 * before calling onRename. While the editor is open the shared pill is hidden; otherwise the pill
 * appears when onShared is set and the list has more than one member. The pin toggle keeps no
 * state: its look follows `on` and taps go to the caller's onClick.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Icon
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.TitleCase
import com.obbetro.shared.a

/** Title row for a list: colour stripe, the list name (tap to rename when allowed,
 * an inline editor while renaming) and, for shared lists, a pill with the member
 * count that opens the shared sheet. */
@Composable
fun ListTitle(
    list: Map<String, Any?>?,
    ops: ListHeadOps,
) {
    val p = localPalette.current
    // A null list, or a list map without a name, shows the word List.
    val name = list?.get("name")?.toString() ?: "List"

    // Tapping the name (when renaming is allowed) swaps it for a single-line
    // editor. Done or losing focus ends editing and commits the new name once.
    val listId = list?.get("id")
    // Keyed on the list id, so moving to another list drops an unfinished edit; the editor's own
    // remembered state is discarded too, because its branch leaves composition.
    var editing by remember(listId) { mutableStateOf(false) }

    // Member count shown in the shared pill.
    val members = a(list?.get("members"))?.size ?: 0

    // IntrinsicSize.Min makes the row as tall as its tallest child, so the stripe's fillMaxHeight
    // matches the title or editor instead of stretching further.
    Row(
        Modifier
            // Lets the colour stripe fill the row's height.
            .height(IntrinsicSize.Min),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .width(4.dp)
                .fillMaxHeight()
                .background(listColor(list, p)),
        )
        Spacer(Modifier.width(10.dp))
        if (editing) {
            // Single-line editor styled like the title, with the whole name selected.
            var title by remember { mutableStateOf(TextFieldValue(name, TextRange(0, name.length))) }
            // Makes commit run once per edit: Done sets editing to false, which removes the field,
            // and any focus loss that follows would otherwise call commit a second time.
            var committed by remember { mutableStateOf(false) }
            val fieldFocus = remember { FocusRequester() }
            // The first focus callback reports unfocused before requestFocus takes effect;
            // hadFocus keeps that first callback from committing and closing the editor at once.
            var hadFocus by remember { mutableStateOf(false) }
            val commit = {
                if (!committed) {
                    committed = true
                    editing = false
                    // renameTo trims, caps the name at 60 chars and returns null for an empty or
                    // unchanged name, so typing "  Food " over "Food" closes the editor without
                    // calling onRename.
                    ListHeadRules.renameTo(title.text, name)?.let(ops.onRename)
                }
            }
            // Each edit passes the previous and new text through TitleCase.live and then caps it
            // at 60 characters, the same cap renameTo applies; the new selection is kept as given.
            BasicTextField(
                value = title,
                onValueChange = { next ->
                    title = next.copy(
                        text = com.obbetro.shared.TitleCase.live(title.text, next.text)
                            .take(60),
                    )
                },
                modifier = Modifier
                    .weight(1f, fill = false)
                    .heightIn(min = 44.dp)
                    .border(1.dp, p.line)
                    .padding(horizontal = 8.dp, vertical = 6.dp)
                    .focusRequester(fieldFocus)
                    .onFocusChanged { state ->
                        if (state.isFocused) hadFocus = true
                        else if (hadFocus) commit()
                    }
                    .testTag("ltitle-input"),
                textStyle = TextStyle(color = p.text, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold),
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { commit() }),
                cursorBrush = SolidColor(p.accent),
            )
            // Runs each time editing starts, because the editor branch enters composition anew,
            // and focuses the field right away.
            LaunchedEffect(Unit) { fieldFocus.requestFocus() }
        } else {
            // weight with fill = false lets the name take only the width it needs, so the pill
            // sits right after it; a long name is limited to the remaining space and ellipsized on
            // one line.
            Text(
                text = name,
                modifier = Modifier
                    .weight(1f, fill = false)
                    .heightIn(min = 44.dp)
                    .wrapContentHeight(Alignment.CenterVertically)
                    .then(
                        if (ops.canRename) Modifier
                            .clickable { editing = true }
                            .semantics { contentDescription = "Rename $name" }
                        else Modifier,
                    )
                    .testTag("title"),
                color = p.text,
                fontSize = 26.sp,
                fontWeight = FontWeight.ExtraBold,
                lineHeight = 30.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Hidden while editing, when there is no onShared handler, and for a list with at most one
        // member.
        if (!editing && ops.onShared != null && ListHeadRules.shared(list)) {
            Spacer(Modifier.width(8.dp))
            // mergeDescendants makes the icon and the number read as one element carrying the
            // label below.
            Row(
                Modifier
                    .heightIn(min = 26.dp)
                    .clip(chamfer6)
                    .background(p.accent.copy(alpha = 0.13f))
                    .clickable { ops.onShared?.invoke() }
                    .padding(horizontal = 7.dp)
                    .semantics(mergeDescendants = true) {
                        // The spoken label counts others as members minus one: 2 members reads
                        // "Shared with 1 other" and 3 reads "Shared with 2 others", while the
                        // visible text shows the full member count.
                        contentDescription = "Shared with ${members - 1} other" +
                            if (members == 2) "" else "s"
                    }
                    .testTag("lshared"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Outlined.Group, contentDescription = null,
                    modifier = Modifier.size(16.dp), tint = p.accent,
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    text = "$members",
                    color = p.accent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                )
            }
        }
    }
}

/** Per-list "pin to home" toggle: outlined icon when not pinned, filled accent
 * icon and accent border when pinned. */
@Composable
fun ListPin(name: String, on: Boolean, onClick: () -> Unit) {
    val p = localPalette.current
    Box(
        Modifier
            .size(38.dp)
            .clip(chamfer6)
            .background(p.card)
            .border(1.dp, if (on) p.accent else p.line, chamfer6)
            .clickable { onClick() }
            .semantics {
                // The label names the action a tap would take, so a pinned list reads "Unpin …
                // from home"; the border and the icon switch on the same flag.
                contentDescription = if (on) "Unpin $name from home" else "Pin $name to home"
            }
            .testTag("listpin"),
        contentAlignment = Alignment.Center,
    ) {
        // The icon has no description of its own; the Box's semantics carry it.
        Icon(
            if (on) Icons.Filled.PushPin else Icons.Outlined.PushPin,
            contentDescription = null,
            modifier = Modifier.size(19.dp),
            tint = if (on) p.accent else p.text,
        )
    }
}
