/*
 * Renders the settlement group at a list index as a CrewSettleCard, passing the worker map, today,
 * write flag and money formatter through.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obbetro.shared.long

private class CrewJobPageSettleRow(
    private val items: List<Any?>,
    private val W: Map<Long, Map<String, Any?>>,
    private val today: String,
    private val write: Boolean,
    private val money: (Long) -> String,
    private val show: (CrewDlg) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        i: Int
    ) {
        val g = items[i] as Map<String, Any?>
        // Both actions show CrewDlg.Pay for the group's worker_id: the first with false, the
        // second with true.
        CrewSettleCard(
            g, W, today, write, money,
            { show(CrewDlg.Pay(long(g["worker_id"]), false)) },
            { show(CrewDlg.Pay(long(g["worker_id"]), true)) }
        )
    }
}
