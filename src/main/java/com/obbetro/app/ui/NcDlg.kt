/*
 * A sealed set of dialog variants, so a `when` over them can be exhaustive; all but WaNumber carry
 * one string.
 */
package com.obbetro.app.ui

internal sealed class NcDlg {
    object WaNumber : NcDlg()
    data class Off(val ch: String) : NcDlg()
    data class Pick(val ch: String) : NcDlg()
    data class Remove(val ch: String) : NcDlg()
    data class WaCode(val phone: String) : NcDlg()
}
