/*
 * Holds three private pieces of the decisions screen: a coroutine-launched question delete, a
 * dialog for recording or changing a question's answer and who agreed, and the selectable person
 * chip that dialog uses. deleteQuestion calls StorageService and then writes caller-owned
 * MutableState: the pending-delete question, its error text and the set of expanded ids.
 * DecideSheet keeps its own remembered draft (answer text, agreed id list, error). It passes the
 * trimmed answer and a copy of the agreed list to onSave only once DecCore.checkAnswer returns
 * null.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.FlowRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ============================================================
//  Delete flows (each runs an async StorageService call)
// ============================================================

/** Deletes a question, then refreshes the tab. On failure, keeps the delete dialog open with the
 *  error rendered. Takes the pending [DecCore.Q] directly. */
private fun deleteQuestion(
    storage: StorageService,
    q: DecCore.Q,
    deleting: MutableState<DecCore.Q?>,
    delError: MutableState<String?>,
    scope: CoroutineScope,
    refreshDecisions: () -> Unit,
    expanded: MutableState<Set<Long>>,
) {
    // The work runs in the caller's scope, so every state write below happens only after the
    // suspending storage call returns.
    scope.launch {
        val res = storage.deleteQuestion(q.id)
        // A non-null result counts as failure: the error text is set and deleting keeps its
        // question, so the dialog stays open and neither expanded nor the refresh is touched.
        if (res != null) { delError.value = errorMessage(res); return@launch }
        // Clearing the pending question is what closes the delete dialog.
        deleting.value = null
        // Drops the deleted id from the expanded set, for example {3, 7} minus 7 gives {3}; an id
        // that was not expanded leaves the set unchanged.
        expanded.value = expanded.value - q.id
        // The tab is refreshed only on the success path.
        refreshDecisions()
    }
}

// ============================================================
//  The decide sheet
// ============================================================

@Composable
private fun DecideSheet(
    q: DecCore.Q, people: List<DecCore.Person>, me: Long?, who: (Long) -> String,
    onDismiss: () -> Unit, onSave: (answer: String, agreed: List<Long>) -> Unit,
) {
    val palette = LocalPalette.current
    // A non-null prior switches the title and save label to the change-answer wording and takes
    // precedence over poll-based seeding.
    val prior = q.decision
    // seed the answer from what's already decided, else the leading poll option
    val leader = DecCore.leader(q)
    // remember has no keys, so this seed is computed once while the sheet stays in composition and
    // is not recomputed if q changes.
    val answer = remember {
        // Example: with no prior decision and an untied leader whose text is "Pizza", the field
        // starts as "Pizza"; a tie or no leader starts it empty.
        mutableStateOf(
            prior?.a ?: (if (leader != null && !DecCore.tied(q)) leader.t else "")
        )
    }
    // who agreed: seed a real prior list, else "me" plus whoever backed the leading option.
    // Skip a null `me` so it is never added as a null id.
    val agreed = remember {
        mutableStateListOf<Long>().apply {
            // distinct removes overlap between me and the leader's voters, for example me = 5 and
            // votes [5, 8] give [5, 8]; a prior agreed list is deduplicated the same way.
            addAll((prior?.agreed ?: (listOfNotNull(me) + (leader?.v ?: emptyList<Long>()))).distinct())
        }
    }
    // Cleared whenever the answer is edited or an option is picked, so a stale validation message
    // never lingers.
    val error = remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("dec-decsheet"),
        title = { Text(if (prior != null) "Change the Answer" else "What Did We Decide?") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(q.text, color = palette.muted, fontSize = 14.sp)

                // offer the poll options to pick from, plus free text to qualify them
                if (q.options.isNotEmpty()) {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        for (o in q.options) {
                            // Picking an option replaces the whole answer with that option's text,
                            // discarding anything typed so far.
                            RowBtn(
                                o.t,
                                tag = "dec-pick-${o.id}",
                                onClick = { answer.value = o.t; error.value = null },
                            )
                        }
                    }
                }
                // take(1000) caps the answer at 1000 characters, so a longer paste is silently
                // truncated.
                OutlinedTextField(
                    value = answer.value,
                    onValueChange = { answer.value = it.take(1000); error.value = null },
                    modifier = Modifier.fillMaxWidth().testTag("dec-answer"),
                    label = { Text("Answer") },
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                    minLines = 3,
                    shape = chamfer6,
                    colors = tfColors(),
                )

                // Receives null when there is no validation message.
                FormError(error.value)

                DLbl("Who Agreed?")
                FlowRow(
                    Modifier.testTag("dec-agreed"),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    for (p in people) {
                        // on is read at composition time, and the click lambda below captures that
                        // value.
                        val on = p.id in agreed
                        // The click toggles membership. When on, removeAll drops every copy of the
                        // id; otherwise the id is added only if absent, which keeps the list free
                        // of duplicates. The chip is always enabled here.
                        WhoBtn(
                            p, who(p.id), on, enabled = true,
                            tag = "dec-agree-${p.id}",
                            onClick = {
                                if (on) agreed.removeAll { it == p.id }
                                else if (p.id !in agreed) agreed.add(p.id)
                            },
                        )
                    }
                }
            }
        },
        confirmButton = {
            DlgBtn(
                onClick = {
                    val a = answer.value.trim()
                    val c = DecCore.checkAnswer(a)
                    if (c != null) { error.value = c; return@DlgBtn }
                    onSave(a, agreed.toList())
                },
                modifier = Modifier.testTag("dec-save"),
                content = { Text(if (prior != null) "Save New Answer" else "Save Decision") },
            )
        },
        dismissButton = { DlgBtn(onClick = onDismiss, primary = false, content = { Text("Cancel") }) },
    )
}

// ============================================================
//  File-private helpers
// ============================================================

/** Selectable who-chip for the "who agreed" rows. */
@Composable
private fun WhoBtn(p: DecCore.Person, label: String, on: Boolean, enabled: Boolean, tag: String, onClick: () -> Unit) {
    val palette = LocalPalette.current
    // clickable comes before padding in the chain, so the padded area is also tappable; the
    // selected state swaps in a translucent gold fill and a gold edge.
    Box(
        modifier = Modifier.testTag(tag)
            .chamferBorder(if (on) palette.gold.copy(alpha = 0.2f) else palette.panel,
                if (on) palette.gold else palette.edge, clip = chamfer6)
            .clickable(enabled = enabled) { onClick() }
            .padding(horizontal = 10.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = if (on) palette.gold else palette.text, fontSize = 12.sp) }
}
