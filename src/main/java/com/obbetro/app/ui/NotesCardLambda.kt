/*
 * Lays out one saved note as a card whose edge takes the palette's warn colour while pending is
 * true. Only the title is read from the values map; the other fields arrive as their own
 * parameters. Taps leave the card through the callback parameters. The card writes only addNotes,
 * setting it false after the email link is tapped. The trailing action row gets most of the same
 * inputs, including the addNotes, edit and asking state holders, so the card and its actions work
 * on shared state.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CollectionItemInfo
import androidx.compose.ui.semantics.collectionItemInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.TitleCase

/**
 * One saved note card: the title, a marker while the note waits to sync, the email as a tap-to-email
 * link, the URL(s) as tap-to-open links, the note as dim body text, and a row of actions that wraps
 * to a new line as needed.
 */
@Composable
internal fun NotesCardLambda(pending: Boolean, palette: Palette, values: Map<String, Any?>, email: String?, urls: List<String>, onOpenUrl: (String) -> Unit,
    note: String?, onEmail: (String) -> Unit, addNotes: MutableState<Boolean>, onCopyEmail: (String) -> Unit, id: Long, pinned: Set<Long>,
    onPin: (Map<String, Any?>, Boolean) -> Unit, edit: MutableState<Map<String, Any?>?>, asking: MutableState<Map<String, Any?>?>) {
    AtCard(Modifier.testTag("note"), edge = if (pending) palette.warn else null) {
        // The title is put into a string template first, so a missing or null title reaches
        // capWords as the four letters null.
        Text(TitleCase.capWords("${values["title"]}"), Modifier, color = palette.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        if (pending) Text("Waiting to Sync", Modifier.testTag("note-wait"), color = palette.warn, fontSize = 12.sp)
        email?.let {
            // The tap emails as the Email button does, then sets addNotes back to false.
            Text(it, Modifier.padding(top = 4.dp).clickable { onEmail(NotesRules.mailto(values, addNotes.value)); addNotes.value = false }, color = palette.accent, fontSize = 14.sp)
        }
        // A single URL may wrap to two lines and has no button. An empty list shows nothing here,
        // and two or more URLs take the next branch instead.
        if (urls.size == 1) {
            Text(urls[0], Modifier.padding(top = 4.dp).clickable { onOpenUrl(urls[0]) }, color = palette.accent, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        if (urls.size > 1) {
            // Each URL gets its own row. Its index i sets the Open button's CollectionItemInfo:
            // row i, spanning one row, in column 0, spanning one column. Three URLs therefore give
            // rows 0, 1 and 2.
            urls.forEachIndexed { i, url ->
                Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the text only the width the button leaves, on one
                    // ellipsized line, so the button stays in view.
                    Text(url, Modifier.weight(1f).clickable { onOpenUrl(url) }, color = palette.accent, fontSize = 14.sp, maxLines = 1,
                        overflow = TextOverflow.Ellipsis)
                    TextButton(onClick = { onOpenUrl(url) }, Modifier.testTag("saved-open").semantics { collectionItemInfo = CollectionItemInfo(i, 1, 0, 1) }) { NotesOpenLabel(palette) }
                }
            }
        }
        // A null note shows nothing, and a long one stops at six lines.
        note?.let { Text(it, Modifier.padding(top = 4.dp), color = palette.muted, fontSize = 14.sp, maxLines = 6, overflow = TextOverflow.Ellipsis) }
        FlowRow(
            Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            SavedNoteActions(urls, onOpenUrl, email, onEmail, values, addNotes, note, onCopyEmail, id, pinned, onPin, palette, edit, asking)
        }
    }
}
