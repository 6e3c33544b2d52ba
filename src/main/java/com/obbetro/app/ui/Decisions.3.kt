package com.obbetro.app.ui

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.TitleCase

// Builds the list body of the decisions screen: the counts line, the talk and share
// row, the filter and search fields, the add row, and the open and decided sections.
private fun LazyListScope.buildDecisionsList(
    opens: List<DecCore.Q>, editorOn: Boolean, p: Palette,
    android: Ctx, talkState: MutableState<Talk?>,
    dialogState: MutableState<DDlg?>,
    filter: MutableState<String>, sp: SharedPreferences, uid: Long,
    search: MutableState<String>, add: MutableState<String>,
    onSelect: (DecCore.Q) -> Unit, onUpdate: (DecCore.Q, String, String) -> Unit,
    expandedId: MutableState<Long?>) {
    val openN = opens.count { DecCore.isOpen(it) }
    // Every question that is not open counts as decided, so the two counts always add up to
    // opens.size.
    val decidedN = opens.size - openN

    item { Text("⚖ Decisions · $openN open · $decidedN decided", Modifier.testTag("dec-sub"), color = p.muted, fontSize = 13.sp) }

    if (!editorOn) item { Text("You can view this list. Ask the owner to make you an editor to change it.", color = p.muted, fontSize = 13.sp) }

    // Talk-it-through + share summary (you can read/share even as a viewer)
    item {
            BtnRow {
                if (editorOn) RowBtn("💬 Talk it Through", BtnKind.Primary, "dec-talk",
                    enabled = openN > 0) {
                    val order = DecCore.talkOrder(opens)
                    // The button is enabled whenever any question is open, but talkOrder can still
                    // return nothing, so this avoids starting a talk with an empty order.
                    if (order.isNotEmpty()) {
                        val t = Talk(order)
                        talkState.setTalk(t)
                        markTalking(editorOn, android, opens, t)
                    }
                }
                RowBtn("⤴ Share Summary", tid = "dec-summary") {
                    dialogState.setDialog(DDlg.Summary)
                }
            }
        }

    // Filter + search + add (if editor)
    item {
        DSeg(listOf(Triple("open", "Open", openN), Triple("decided", "Decided", decidedN), Triple("all", "All", opens.size)),
            filter.decisionsFilter(), { filter.setDecisionsFilter(sp, uid, it) })
    }
    item {
        OutlinedTextField(search.decisionsSearch(), { search.setSearch(it) },
            modifier = Modifier.fillMaxWidth().testTag("dec-search"),
            placeholder = { Text("⌕ Search questions…") }, singleLine = true, colors = tfColors(), shape = chamfer6)
    }
    if (editorOn) item {
            // The keyboard Done action and the Add button share this one handler.
            val onAdd = { addQuestion(android, add, uid) }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // TitleCase.live gets the previous and the new text, and the result is cut to 300
                // characters, so longer pasted text is truncated.
                OutlinedTextField(add.decisionsAddText(), { add.setAddText(TitleCase.live(add.decisionsAddText(), it).take(300)) },
                    modifier = Modifier.weight(1f).testTag("dec-addq"),
                    placeholder = { Text("Add a new question…") }, singleLine = true,
                    colors = tfColors(), shape = chamfer6,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { onAdd() }))
                RowBtn("+ Add", BtnKind.Primary, "dec-add") { onAdd() }
            }
        }

    // Lists
    val openSorted = DecCore.sortOpen(opens)
    val decidedSorted = DecCore.sortDecided(opens)
    val q = search.decisionsSearch()
    val openVisible = openSorted.filter { DecCore.matches(it, q) }
    val decidedVisible = decidedSorted.filter { DecCore.matches(it, q) }
    val searching = q.isNotBlank()

    // Only "decided" hides the open section, so "all" or any other stored value shows both
    // sections.
    if (filter.decisionsFilter() != "decided") {
        item { SecHead("Open · ${openVisible.size}", "dec-openhead") }
        if (openVisible.isEmpty()) item { DEmpty(if (searching) "No open questions match" else "Nothing left to decide",
            if (searching) "Try another word." else "Every question has an answer. Nice work.", "dec-openempty") }
        // Both sections key items as "q" plus the id, so keys must stay unique across the list: a
        // question must never appear in both the open and decided lists.
        for (dq in openVisible) item(key = "q${dq.id}") { openDecisionItem(dq, editorOn, onSelect, onUpdate, expandedId, dialogState) }
    }
    if (filter.decisionsFilter() != "open") {
        item { SecHead("✓ Decided · ${decidedVisible.size}", "dec-dechead") }
        if (decidedVisible.isEmpty()) item { DEmpty(if (searching) "No decisions match" else "No decisions yet",
            "Decided questions stay here with their answer.", "dec-decempty") }
        for (dq in decidedVisible) item(key = "q${dq.id}") { decidedDecisionItem(dq, editorOn, onSelect, onUpdate, expandedId) }
    }

    // The hint uses the unfiltered decided count because it shows only when no search is active.
    if (filter.decisionsFilter() == "open" && !searching && decidedSorted.isNotEmpty())
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.testTag("dec-hint")) {
                // For example, 1 gives "1 decided question stays" and 3 gives "3 decided questions
                // stay".
                Text("✓ ${decidedSorted.size} decided ${if (decidedSorted.size == 1) "question stays" else "questions stay"} on the list.",
                    Modifier.weight(1f), color = p.muted, fontSize = 13.sp)
                // This stores the filter under this user, the same way as the segment control
                // does.
                RowBtn("Show Decided", tid = "dec-showdec") { filter.setDecisionsFilter(sp, uid, "decided") }
            }
        }

}
