/*
 * Sorts the templates payload into group and builtin lists and renders both in one LazyColumn,
 * either a card per item or rows of cols cards. Three nullable state holders, using, editing and
 * deleting, go down to the cards. A card that sets one makes its dialog appear after the page, and
 * each dialog clears its own holder through close. Every dialog action closes first and then calls
 * onUse, onSave or onDelete.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy

/**
 * The template library: the group's own templates (edit and delete where `can_edit`), then the
 * starters, in a grid on wide screens. Tapping a card asks for the new list's name (and start day
 * for a dated one) and runs [onUse]; [onSave] gets the new name and data ([TplRules.editData]).
 */
@Composable
internal fun TemplatesScreen(
    data: Map<String, Any?>?,
    err: String?,
    onBack: () -> Unit,
    toast: (String) -> Unit,
    onUse: (Map<String, Any?>, String, String) -> Unit,
    onSave: (Map<String, Any?>, String, Map<String, Any?>) -> Unit,
    onDelete: (Map<String, Any?>) -> Unit,
) {
    // Kept as MutableState objects rather than delegated vars, since the card composables receive
    // them and set them.
    val using = remember { mutableStateOf<Map<String, Any?>?>(null) }
    val editing = remember { mutableStateOf<Map<String, Any?>?>(null) }
    val deleting = remember { mutableStateOf<Map<String, Any?>?>(null) }
    val all = jobjs(data?.get("templates"))
    // The two filters are complementary, so each template appears in exactly one section.
    val group = all.filter { !truthy(it["builtin"]) }
    val starters = all.filter { truthy(it["builtin"]) }
    val cols = CardGrid.cols(LocalConfiguration.current.screenWidthDp)
    val single = ComposableSingletonsMoreKt
    Page("Templates", onBack = onBack) {
        ErrLine(err)
        when {
            // When data is null and err is set, only the error line shows, with no spinner.
            data == null -> if (err == null) Loading()
            all.isEmpty() -> Empty("No templates yet.")
            else -> LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (group.isNotEmpty()) {
                    item(content = single.lambda_8)
                    // With cols 3 and seven templates, chunked gives rows of 3, 3 and 1, so there
                    // are three list items; cols is passed along because the last row can be
                    // short.
                    if (cols <= 1) items(group.size) { i -> TemplateCardContent(group[i], Modifier, using, editing, deleting) }
                    else group.chunked(cols).let { rows -> items(rows.size) { i -> TemplatesRowItem4(rows, cols, using, editing, deleting)(this, i) } }
                }
                if (starters.isNotEmpty()) {
                    item(content = single.lambda_9)
                    // Starters get only using, so from here they can be used but never edited or
                    // deleted.
                    if (cols <= 1) items(starters.size) { i -> TemplatesCardItem16(starters, using)(this, i) }
                    else starters.chunked(cols).let { rows -> items(rows.size) { i -> TemplatesRowItem12(rows, cols, using)(this, i) } }
                }
            }
        }
    }
    using.value?.let { t -> UseTemplateDialog(t, { using.value = null }, onUse) }
    editing.value?.let { t -> EditTemplateDialog(t, { editing.value = null }, toast, onSave) }
    deleting.value?.let { t ->
        val close = { deleting.value = null }
        // The confirm button closes the dialog before deleting; the title falls back to an empty
        // name when the template has none.
        AlertDialog(close, { DangerBtn({ close(); onDelete(t) }, Modifier.testTag("tpl-confirm-delete"), content = single.lambda_2) },
            Modifier.testTag("tpl-confirm"), dismissButton = { DlgBtn(close, content = single.lambda_3) },
            title = { Text("Delete “${s(t["name"]).orEmpty()}”?") }, confirm = true)
    }
}

/** Use: the new list's name, and its start day when the template is dated. */
@Composable
private fun UseTemplateDialog(t: Map<String, Any?>, close: () -> Unit, onUse: (Map<String, Any?>, String, String) -> Unit) {
    var name by remember { mutableStateOf(s(t["name"]).orEmpty()) }
    // start is sent to onUse even for an undated template, which never shows a picker, so in that
    // case it stays at today.
    var start by remember { mutableStateOf(DatePick.today().toString()) }
    val single = ComposableSingletonsMoreKt
    AlertDialog(close, {
        // Disabled while the name is blank; the name is trimmed, so a name typed with spaces
        // around Trip arrives as Trip.
        DlgBtn({ close(); onUse(t, name.trim(), start) }, Modifier.testTag("tpl-create"), enabled = name.isNotBlank(), content = single.lambda_10)
    }, Modifier.testTag("tpl-use"), dismissButton = { DlgBtn(close, content = single.lambda_11) },
        title = { Text(s(t["name"]).orEmpty()) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Field(name, { name = it }, "List Name", tag = "tpl-name")
                // Falls back to the raw start text when ListMessages.shortDate gives null.
                if (truthy(t["dated"])) RowBtn("Starts ${ListMessages.shortDate(start) ?: start}", tag = "tpl-start") {
                    DatePick.pick("Start Date", start) { start = it }
                }
            }
        })
}

/** Edit: the name and the items, one per line. */
@Composable
private fun EditTemplateDialog(
    t: Map<String, Any?>, close: () -> Unit, toast: (String) -> Unit, onSave: (Map<String, Any?>, String, Map<String, Any?>) -> Unit,
) {
    var name by remember { mutableStateOf(s(t["name"]).orEmpty()) }
    // Items without text are skipped, so items Milk and Eggs seed the field as two lines, Milk
    // then Eggs.
    var lines by remember { mutableStateOf(jobjs(o(t["data"])?.get("items")).mapNotNull { s(it["text"]) }.joinToString("\n")) }
    val single = ComposableSingletonsMoreKt
    AlertDialog(close, {
        DlgBtn({
            val d = TplRules.editData(t, lines)
            // A null from TplRules.editData keeps the dialog open with the edits and only shows
            // the toast.
            if (d == null) toast("A template needs at least one item") else { close(); onSave(t, name.trim(), d) }
        }, Modifier.testTag("tpl-save"), enabled = name.isNotBlank(), content = single.lambda_12)
    }, Modifier.testTag("tpl-editor"), dismissButton = { DlgBtn(close, content = single.lambda_13) },
        title = { Text("Edit Template") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Field(name, { name = it }, "Name", tag = "tpl-ename")
                OutlinedTextField(lines, { lines = it }, Modifier.fillMaxWidth().testTag("tpl-lines"), label = { Text("Items, One per Line") },
                    minLines = 4, colors = tfColors())
            }
        })
}
