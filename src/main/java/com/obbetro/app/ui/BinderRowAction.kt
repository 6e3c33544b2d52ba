/*
 * Click handler for a tree row. A row with a folder map acts on the folder with id fid, and a row
 * without one selects fid as the current page.
 */
package com.obbetro.app.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.obbetro.shared.long_

class BinderRowAction(
    private val row: TreeRow,
    private val fid: Long?,
    private val selected: Boolean,
    private val open: MutableState<Set<Long>>,
    private val folder: MutableState<Long?>,
    private val prefs: SharedPreferences,
    private val openKey: String,
    private val page: MutableState<Long?>,
    private val editing: MutableState<Boolean>,
    private val shown: MutableState<Set<String>>,
) : () -> Unit {
        override fun invoke() {
            select()
        }
        
        private fun select() {
            (
                row.folder
            )?.let { _ ->
                fid?.let { id ->
                    // Re-selecting the selected, open folder closes it
                    // and moves to its parent; otherwise navigate into
                    // the folder.
                    if (
                        selected && open.value.contains(id)
                    ) {
                        // For example, if selected folder 5 is open in {5, 7} and has parent_id 2,
                        // folder becomes 2 and the open set saved is {7}. The parent id is
                        // converted by long_ before it is stored.
                        folder.value = (
                            row.folder!!["parent_id"]
                        ).long_()
                        saveOpen(prefs, openKey, open, (open.value - id))
                    } else {
                        // go receives the same state holders as BinderHitAction passes for folder
                        // hits, so clicking a row and choosing a search hit navigate alike.
                        go(folder, page, editing, open, prefs, openKey, id)
                    }
                }
            } ?: run {
                // Page row: selects the page, leaves edit mode and
                // clears the shown set.
                page.value = fid
                editing.value = false
                shown.value = emptySet<String>()
            }
        }
    }
