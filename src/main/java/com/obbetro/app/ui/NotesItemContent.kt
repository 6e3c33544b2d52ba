/*
 * Acts as the composable item lambda for a lazy list of notes. For each index it reads the note
 * map, derives its id, pending flag, links, email and note text, and wraps a NotesCardLambda card
 * in a SwipeDelete container. Swipe-to-delete is enabled only for a positive id on a note that is
 * not pending. The callbacks, pinned set and shared edit and asking states are passed to the card
 * as they are.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.obbetro.shared.long_
import com.obbetro.shared.s
import com.obbetro.shared.truthy

/** Renders one saved note as a row that can be swiped away to delete it. */
class NotesItemContent(
    private val items: List<Map<String, Any?>>,
    private val onDelete: (Map<String, Any?>, Boolean) -> Unit,
    private val p: Palette,
    private val onOpenUrl: (String) -> Unit,
    private val onEmail: (String) -> Unit,
    private val onCopyEmail: (String) -> Unit,
    private val pinned: Set<Long>,
    private val onPin: (Map<String, Any?>, Boolean) -> Unit,
    private val editDelegate: MutableState<Map<String, Any?>?>,
    private val askingDelegate: MutableState<Map<String, Any?>?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val note = items[index]
        // When long_ yields null the id falls back to 0, so the row cannot be swiped and its key
        // becomes "saved-0".
        val rawId = long_(note["id"]) ?: 0L
        // Pending notes and notes with a negative (local) id are not yet saved.
        val isPending = truthy(note["_pending"]) || rawId < 0
        val links = NotesRules.linksOf(note)
        val email = s(note["email"])?.takeIf { it.isNotBlank() }
        val noteText = s(note["note"])?.takeIf { it.isNotBlank() }
        // Remembered per id, so the expanded flag resets when the row at this index shows a
        // different note.
        val expanded = remember(rawId) { mutableStateOf(false) }
        // Rebuilt only when onDelete or the note changes, so recompositions hand SwipeDelete the
        // same action object.
        val deleteAction = remember(onDelete, note) { NotesDeleteAction(onDelete, note) }
        SwipeDelete(
            key = "saved-$rawId",
            enabled = rawId > 0L && !isPending,
            onDelete = deleteAction,
        ) {
            NotesCardLambda(
                isPending,
                p,
                note,
                email,
                links,
                onOpenUrl,
                noteText,
                onEmail,
                expanded,
                onCopyEmail,
                rawId,
                pinned,
                onPin,
                editDelegate,
                askingDelegate,
            )
        }
    }
}
