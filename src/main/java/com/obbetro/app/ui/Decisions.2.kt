package com.obbetro.app.ui

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.J
import com.obbetro.shared.truthy

// The filter is remembered per list.
private fun filterStorageKey(key: Long) = "atk-dec-filter-$key"

// Unknown or missing stored values fall back to "open".
private fun loadFilter(prefs: SharedPreferences, key: Long): MutableState<String> {
    val v = prefs.getString(filterStorageKey(key), null)
    // The !! cannot fail here, because null is not in the set. Any other stored string falls back
    // to "open".
    return mutableStateOf(if (v in setOf("open", "decided", "all")) v!! else "open")
}

private fun readSelectedId(state: MutableState<Long?>): Long? = state.value

private fun readTalk(state: MutableState<Talk?>): Talk? = state.value

private fun setFilter(prefs: SharedPreferences, key: Long, state: MutableState<String>, value: String) {
    setFilterState(state, value)
    // The on-screen state changes at once, while apply() writes the preference in the background.
    prefs.edit().putString(filterStorageKey(key), value).apply()
}

// Marks the question now up in the talk as being talked about, if it is still open.
private fun markTalking(isMember: Boolean, ctx: Ctx, items: List<DecCore.Q>, t: Talk) {
    // When the index runs past the end of ids, or the id is no longer in items, nothing is marked.
    val x = t.ids.getOrNull(t.i)?.let { id -> items.firstOrNull { it.id == id } }
    // Only members mark, and only open questions change. Ones already talking or decided stay as
    // they are.
    if (x != null && x.state == "open" && isMember) {
        ctx.act {
            ctx.w("PATCH", "/api/decisions/${x.id}", J.obj("state" to "talking"))
        }
    }
}

// Counts the outcome of the current question and moves the talk on to the next one.
private fun nextTalk(isMember: Boolean, ctx: Ctx, items: List<DecCore.Q>, t: Talk, result: String) {
    // Any result other than "decided" or "later" counts as skipped.
    when (result) {
        "decided" -> t.decided++
        "later" -> t.later++
        else -> t.skipped++
    }
    // The index moves before marking, so the question now up is marked rather than the one just
    // finished.
    t.i++
    markTalking(isMember, ctx, items, t)
}

// Back leaves the talk first, then the open question, then the screen.
private fun goBack(ctx: Ctx, talk: MutableState<Talk?>, selectedId: MutableState<Long?>) {
    if (readTalk(talk) != null) {
        setTalk(talk, null)
    } else if (readSelectedId(selectedId) != null) {
        setSelectedId(selectedId, null)
    } else {
        ctx.back()
    }
}

// Pin toggle and screen controls, shown only on the list overview.
@Composable
private fun RowScope.pinRow(
    palette: Palette, ctx: Ctx, instant: Boolean, listId: Long, current: String?,
    controls: @Composable RowScope.() -> Unit, talk: MutableState<Talk?>,
    selectedId: MutableState<Long?>,
) {
    // Nothing is drawn, not even the controls, while a talk or a single question is open.
    if (readTalk(talk) != null || readSelectedId(selectedId) != null) return
    // The keys rebuild the handler whenever the pin state or list changes, so a click always acts
    // on the values currently shown.
    val onPin = remember(ctx, instant, listId, current) { { togglePin(ctx, instant, listId, current) } }
    IconButton(onClick = onPin, modifier = Modifier.testTag("dec-pin")) {
        Icon(
            // Material pin icons: outlined when off, filled when on.
            if (instant) Icons.Filled.PushPin else Icons.Outlined.PushPin,
            contentDescription = if (instant) "Unpin" else "Pin",
            tint = if (instant) palette.accent else palette.muted,
        )
    }
    controls()
}

private fun togglePin(ctx: Ctx, instant: Boolean, listId: Long, current: String?) {
    ctx.act {
    }
}

// Page body: archived notice, error and loading lines, then the talk, a single question or the list.
@Composable
private fun dataColumn(
    meta: Map<String, Any?>?, palette: Palette, error: String?, data: Map<String, Any?>?,
    items: List<DecCore.Q>, navigate: (String) -> Unit, help: @Composable ColumnScope.() -> Unit,
    isMember: Boolean, ctx: Ctx, qpage: DecCore.Q?, slug: String,
    members2: List<String>?, activeKey: Long?, selectedId: SnapshotStateList<Long>,
    filter: MutableState<String>, prefs: SharedPreferences, key: Long,
    input: MutableState<String>, selectedId2: MutableState<Long?>, filter2: MutableState<String>,
    talk2: MutableState<Talk?>, dialog: MutableState<DDlg?>,
) {
    // With no meta, or an archived value that is not truthy, no notice is shown.
    if (truthy(meta?.get("archived"))) {
        Text("This list is archived. It is hidden from home for everyone.",
            modifier = Modifier.fillMaxWidth().padding(12.dp, 8.dp, 12.dp, 0.dp)
                .clip(chamfer6).background(palette.card)
                .border(1.dp, palette.warn, chamfer6).padding(10.dp).testTag("dec-archived"),
            color = palette.text, fontSize = 14.sp)
    }
    // The error shows only while there is no data, so a later failure does not hide data already
    // loaded.
    ErrLine(if (error != null && data == null) error else null)
    // Loading shows only while there is neither data nor an error.
    if (data == null && error == null) Loading()
    if (data != null) {
        // A running talk takes precedence over a single question, and a single question over the
        // list.
        readTalk(talk2)?.let { t ->
            val onClose = remember { { setTalk(talk2, null) } }
            val onSkip = remember(t, isMember, ctx, items) { { skipTalk(t, isMember, ctx, items) } }
            val onAnswer = remember(items, isMember, ctx, t) { { q: DecCore.Q -> ctx.act { nextTalk(isMember, ctx, items, t, "later") } } }
            val onDecideDialog = remember(items, isMember, ctx, t) { { q: DecCore.Q -> setDialog(dialog, DDlg.Decide(q) { decideTalk(t, isMember, ctx, items) }) } }

            TalkPage(t, items, navigate, help, onClose, onSkip, onAnswer, onDecideDialog)
        } ?: run {
            qpage?.let { q ->
                val selected = selectedId.contains(q.id)
                val onToggle = remember(q) { { toggleSelection(selectedId, q) } }

                val onDialog = remember { { d: DDlg -> setDialog(dialog, d) } }
                QuestionPage(ctx, q, slug, members2, activeKey, isMember, navigate, help, selected, onToggle, onDialog)
            } ?: run {
                // The list content is rebuilt only when one of these keys changes.
                val content: LazyListScope.() -> Unit = remember(
                    items, palette, isMember, ctx, filter, prefs, key, input, selectedId2, navigate, filter2,
                ) {
                    { decisionsLazyContent(items, isMember, palette, ctx, talk2, dialog, filter, prefs, key, input, selectedId2, navigate, help, filter2, this) }
                }
                LazyColumn(modifier = Modifier.fillMaxSize().testTag("dec-page"),
                    contentPadding = PaddingValues(12.dp, 10.dp, 12.dp, 120.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
            }
        }
    }
}

private fun skipTalk(t: Talk, isMember: Boolean, ctx: Ctx, items: List<DecCore.Q>) { nextTalk(isMember, ctx, items, t, "skipped") }

private fun decideTalk(t: Talk, isMember: Boolean, ctx: Ctx, items: List<DecCore.Q>) { nextTalk(isMember, ctx, items, t, "decided") }

private fun toggleSelection(selected: SnapshotStateList<Long>, q: DecCore.Q) {
    // Ids are added only when absent, so the list never holds the same id twice.
    if (selected.contains(q.id)) selected.remove(q.id) else selected.add(q.id)
}
