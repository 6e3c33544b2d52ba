package com.obbetro.app.ui

/** Opens the rate dialog for a worker and one of their rows. */
internal class ShowRateDialog(
    private val show: (CrewDlg) -> Unit,
    private val w: Map<String, Any?>,
    private val r: Map<String, Any?>
) : () -> Unit {
    /**
     * Implements a plain () -> Unit, so it can serve as a click handler.
     */
    override fun invoke() {
        show(CrewDlg.Rate(w, r))
    }
}
