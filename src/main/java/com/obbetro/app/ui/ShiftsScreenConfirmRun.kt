/*
 * Runs a confirm dialog; callers must pass ShiftDlg.Confirm, or the cast throws.
 */
package com.obbetro.app.ui

suspend fun confirmRun(dlg: ShiftDlg) {
    (dlg as ShiftDlg.Confirm).run()
}
