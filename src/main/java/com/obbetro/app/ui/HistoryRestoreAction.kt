/*
 * Callback that calls onRestore with end and false when invoked.
 */
package com.obbetro.app.ui

internal class HistoryRestoreAction(
    private val onRestore: (Long, Boolean) -> Unit,
    private val end: Long,
) : () -> Unit {
    override fun invoke() = onRestore(end, false)
}
