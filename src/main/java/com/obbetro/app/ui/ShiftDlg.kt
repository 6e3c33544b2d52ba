/*
 * Each case of this sealed class is one shift-board dialog, so one state value holds at most one
 * open dialog; most cases carry the record map or id they act on.
 */
package com.obbetro.app.ui

// Which shift-board dialog is open.
sealed class ShiftDlg {
    class Day(val day: String, val forId: Long?) : ShiftDlg()
    class Edit(val s: Map<String, Any?>) : ShiftDlg()
    object Rotations : ShiftDlg()
    class RotForm(val r: Map<String, Any?>?) : ShiftDlg()
    /**
     * run is a suspend lambda, so whoever handles the confirmation must call it from a coroutine.
     */
    class Confirm(val title: String, val text: String, val ok: String, val danger: Boolean,
                  val run: suspend () -> Unit) : ShiftDlg()
    class RotDelete(val r: Map<String, Any?>) : ShiftDlg()
    class Copy(val s: Map<String, Any?>) : ShiftDlg()
    class Swap(val s: Map<String, Any?>) : ShiftDlg()
    class Pay(val forId: Long? = null) : ShiftDlg()
    object Remind : ShiftDlg()
    // Work-types sub-sheet: list and add/edit work type.
    object Types : ShiftDlg()
    class TypeForm(val t: Map<String, Any?>?) : ShiftDlg()
    // Export composer.
    object Export : ShiftDlg()
}
