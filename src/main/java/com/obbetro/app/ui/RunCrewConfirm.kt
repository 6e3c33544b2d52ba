package com.obbetro.app.ui

/**
 * Callers must pass a CrewDlg.Confirm; any other dialog throws ClassCastException.
 */
suspend fun runCrewConfirm(x: CrewDlg) {
    (x as CrewDlg.Confirm).run()
}
