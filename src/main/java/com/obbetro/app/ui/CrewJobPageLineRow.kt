/*
 * Renders the line entry at a list index as a CrewLineRow, and its trailing action shows a
 * CrewDlg.Line for that entry.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obbetro.shared.long
import com.obbetro.shared.truthy

private class CrewJobPageLineRow(
    private val items: List<Any?>,
    private val W: Map<Long, Map<String, Any?>>,
    private val write: Boolean,
    private val money: (Long) -> String,
    private val show: (CrewDlg) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        i: Int
    ) {
        val l = items[i] as Map<String, Any?>
        // Deletion is offered only with write access and when the entry's paid flag is not truthy.
        val canDel = write && !truthy(l["paid"])
        CrewLineRow(l, W, canDel, money) {
            // The dialog gets the entry's kind as text, a null second argument, and the worker
            // looked up in W by worker_id, or an empty list when W has none.
            show(
                CrewDlg.Line(
                    l["kind"].toString(), null,
                    listOfNotNull(W[long(l["worker_id"])]), l
                )
            )
        }
    }
}
