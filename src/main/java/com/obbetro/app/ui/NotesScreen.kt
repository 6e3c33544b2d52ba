/*
 * Shows the saved notes list and drives two dialogs through shared state: edit holds the note
 * being edited and asking holds the note awaiting delete confirmation, and a null value keeps each
 * dialog closed. The add button sets edit to an empty object, while each card gets the same two
 * states so it can open either dialog. The editor calls onSave with a callback and closes only
 * when that callback reports no error.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.obbetro.shared.J
import com.obbetro.shared.long_
import com.obbetro.shared.s

/** How a saved note is named in messages: its title, else its first link. */
internal fun noteName(s: Map<String, Any?>): String =
    s(s["title"])?.takeIf { it.isNotBlank() } ?: NotesRules.linksOf(s).firstOrNull() ?: "Note"

/**
 * Saved notes and links (`#/saved`): one card per note ([NotesItemContent]), the editor for a new
 * or an edited note, and the delete confirm. [onSave] gets the id (null: new), the write body and
 * the callback that reports an error (null: saved).
 */
@Composable
internal fun NotesScreen(
    c: Ctx,
    data: Map<String, Any?>?,
    err: String?,
    pinned: Set<Long>,
    onBack: () -> Unit,
    onSave: (Long?, Map<String, Any?>, (String?) -> Unit) -> Unit,
    onDelete: (Map<String, Any?>, Boolean) -> Unit,
    onPin: (Map<String, Any?>, Boolean) -> Unit,
    onOpenUrl: (String) -> Unit,
    onEmail: (String) -> Unit,
) {
    val p = LocalPalette.current
    val clip = LocalClipboardManager.current
    // An empty object here means a new note: it has no id, so the editor's id is null.
    val edit = remember { mutableStateOf<Map<String, Any?>?>(null) }
    val asking = remember { mutableStateOf<Map<String, Any?>?>(null) }
    val items = jobjs(data?.get("saved"))
    Page("Notes & Links", onBack = onBack, actions = {
        SqIcon(Icons.Filled.Add, "Add Note or Link", tag = "saved-add") { edit.value = J.obj() }
    }) {
        ErrLine(err)
        when {
            // While data is null, the spinner shows only if there is no error; otherwise only the
            // error line appears.
            data == null -> if (err == null) Loading()
            items.isEmpty() -> Empty("No notes or links yet.")
            else -> {
                // The row renderer shares edit and asking, so card actions open the dialogs below;
                // its copy action puts the text on the clipboard and posts "Copied".
                val row = NotesItemContent(items, onDelete, p, onOpenUrl, onEmail,
                    { e -> clip.setText(AnnotatedString(e)); c.note("Copied") }, pinned, onPin, edit, asking)
                LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Keys are "n-" plus the id, so ids must be distinct among the notes.
                    items(items.size, key = { i -> "n-" + items[i]["id"] }) { i -> row(this, i) }
                }
            }
        }
    }
    // Drawn after Page so the dialogs sit over the screen; closing the editor clears edit.
    edit.value?.let { s -> NoteEditor(s, onSave) { edit.value = null } }
    asking.value?.let { s -> DeleteNoteConfirm(s, asking, onDelete) }
}

/** The editor: title, links (up to [NotesRules.MAX_LINKS]), email and the smart note. */
@Composable
private fun NoteEditor(s: Map<String, Any?>, onSave: (Long?, Map<String, Any?>, (String?) -> Unit) -> Unit, close: () -> Unit) {
    val id = long_(s["id"])
    var title by remember { mutableStateOf(s(s["title"]).orEmpty()) }
    // Always starts with at least one link field, an empty one when the note has none; the state
    // list recomposes when an entry changes.
    val links = remember { NotesRules.linksOf(s).ifEmpty { listOf("") }.toMutableStateList() }
    var email by remember { mutableStateOf(s(s["email"]).orEmpty()) }
    var note by remember { mutableStateOf(s(s["note"]).orEmpty()) }
    var err by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val single = ComposableSingletonsMoreKt
    // Save is enabled only while some field has non-blank text.
    val any = title.isNotBlank() || links.any { it.isNotBlank() } || email.isNotBlank() || note.isNotBlank()
    AlertDialog(close, {
        DlgBtn({
            // A malformed address is told here; the server's own errors come back through done.
            if (email.isNotBlank() && !NotesRules.validEmail(email.trim())) { err = NotesRules.EMAIL_MSG; return@DlgBtn }
            // busy disables Save until the callback runs, which clears busy, stores the error and
            // closes the editor only on null.
            busy = true
            onSave(id, NotesRules.body(title, NotesRules.linksOut(links), email, note)) { e -> busy = false; err = e; if (e == null) close() }
        }, Modifier.testTag("saved-save"), enabled = any && !busy, content = single.lambda_5)
    }, Modifier.testTag("saved-editor"), dismissButton = { DlgBtn(close, content = single.lambda_4) },
        title = { Text(if (id == null) "New Note or Link" else "Edit") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Field(title, { title = it }, "Title", tag = "saved-title")
                links.forEachIndexed { i, l ->
                    Field(l, { links[i] = it }, if (links.size > 1) "Link ${i + 1}" else "Link", KeyboardType.Uri, tag = "saved-link-$i")
                }
                TextRowBtn("Add Link", Icons.Filled.Add, "saved-addlink") {
                    // At the cap, the error text is shown instead of a new field.
                    if (links.size >= NotesRules.MAX_LINKS) err = NotesRules.TOO_MANY else links.add("")
                }
                // Only editing the email clears the error line.
                Field(email, { email = it; err = null }, "Email", KeyboardType.Email, tag = "saved-email")
                SmartNoteBox(note, { note = it }, "saved-smart") { v, on ->
                    OutlinedTextField(v, on, Modifier.fillMaxWidth().testTag("saved-note"), label = { Text("Note") }, minLines = 3, colors = tfColors())
                }
                FormError(err, "saved-err")
            }
        })
}

/** Asks before a Delete from the card (a swipe deletes at once, with undo). */
@Composable
private fun DeleteNoteConfirm(s: Map<String, Any?>, asking: MutableState<Map<String, Any?>?>, onDelete: (Map<String, Any?>, Boolean) -> Unit) {
    val single = ComposableSingletonsMoreKt
    val close = { asking.value = null }
    AlertDialog(close, {
        // The confirm closes before onDelete runs, with false as its second argument.
        DangerBtn({ close(); onDelete(s, false) }, Modifier.testTag("saved-confirm-delete"), content = single.lambda_2)
    }, Modifier.testTag("saved-confirm"), dismissButton = { DlgBtn(close, content = single.lambda_3) },
        title = { Text("Delete “${noteName(s)}”?") }, confirm = true)
}
