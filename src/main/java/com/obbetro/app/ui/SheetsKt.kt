/*
 * Builds the quick-add dialog, where the user types an item, picks one list from a scrollable
 * column, then confirms with the Add button or the keyboard action. Both paths call onAdd with the
 * chosen list id and the trimmed text. A one-line modifier forwards a click handler to clickable,
 * and two private setters write vault values into state holders.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.obbetro.app.Vault
import com.obbetro.shared.TitleCase
import com.obbetro.shared.long_

@Composable fun QuickAdd(text: String, lists: List<Map<String, Any?>>,
    last: Long, onDismiss: () -> Unit, onAdd: (Long, String) -> Unit) {
    val p = LocalPalette.current
    // rememberSaveable keeps the typed text across configuration changes; it starts as the
    // capitalized incoming text, which is also the baseline the discard check compares against.
    var t by rememberSaveable { mutableStateOf(TitleCase.capWords(text)) }
    // Preselect the last-used list, falling back to the first one.
    var selected by remember(lists) {
        // Keyed on lists, so a new lists object resets the choice; e.g. last = 7 with ids 3 and 7
        // selects 7, while last = 9 selects 3.
        mutableStateOf(lists.firstOrNull { long_(it["id"]) == last }
            ?.let { long_(it["id"]) }
            ?: long_(lists.firstOrNull()?.get("id"))
        )
    }
    // The dirty flag passed to discardGuard is true only when the text is non-blank and differs
    // from its capitalized starting value; a cleared or untouched field counts as clean.
    val guardedClose = discardGuard(t.isNotBlank() && t != TitleCase.capWords(text), onDismiss)
    // Add is enabled only with a selected list and non-blank text, and its click handler repeats
    // that check before calling onAdd.
    AlertDialog(onDismissRequest = guardedClose,
        properties = KeepOpen,
        confirmButton = { DlgBtn(onClick = { selected?.let { id ->
            if (t.isNotBlank()) onAdd(id, t.trim()) } }, enabled = selected != null && t.isNotBlank(),
            primary = true) { Text("Add") } },
        dismissButton = { DlgBtn(onClick = onDismiss, primary = false) { Text("Cancel") } },
        title = { Text("Quick Add", color = p.text) },
        text = { Column {
            // The same check as the Add button, reused for the keyboard action, so pressing enter
            // with blank text or no list does nothing.
            val submit = { selected?.let { id -> if (t.isNotBlank()) onAdd(id, t.trim()) } }
            // Each edit goes through TitleCase.live together with the previous value, so
            // capitalization is applied while typing; submit only trims.
            Field(t, { new ->
                t = com.obbetro.shared.TitleCase.live(t, new)
            }, "What to Add", KeyboardType.Text, "quick", onImeAction = { submit() })
            Spacer(Modifier.height(10.dp)); Caps("Add to")
            // Capped at 240dp so a long set of lists scrolls inside the dialog.
            LazyColumn(modifier = Modifier.heightIn(max = 240.dp)) {
                // Keys are the id's string form; the lazy list requires them to be unique, so
                // duplicate ids among lists would fail.
                items(lists, key = { it["id"].toString() }) { l ->
                    val lid = long_(l["id"])
                    Row(Modifier.fillMaxWidth().clickableNoRipple { selected = lid }
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically) {
                        Text(FmtList.box(l), color = p.text)
                        // The check mark shows only on the row whose id equals the current
                        // selection.
                        if (lid == selected) Icon(Icons.Default.Check, null, tint = p.accent)
                    }
                }
            }
        } })
}

/**
 * Forwards the handler to clickable with no further options set.
 */
fun Modifier.clickableNoRipple(on: () -> Unit): Modifier = clickable(onClick = on)

// Setters for the vault screen's state holders.
private fun setVaultList(vsel: MutableState<Vault.VList?>, v: Vault.VList?) { vsel.value = v }

/**
 * Replaces the whole entry list in one write, so readers of ve see the new list on their next
 * recomposition.
 */
private fun setVaultEntries(ve: MutableState<List<Vault.Entry>>, v: List<Vault.Entry>) { ve.value = v }
