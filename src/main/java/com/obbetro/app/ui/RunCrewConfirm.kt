/*
 * Runs a confirm dialog's action; x must be CrewDlg.Confirm, otherwise the cast throws.
 */
package com.obbetro.app.ui

internal suspend fun runCrewConfirm(x: CrewDlg) {
    (x as CrewDlg.Confirm).run()
}
