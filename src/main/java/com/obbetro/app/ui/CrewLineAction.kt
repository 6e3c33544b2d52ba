package com.obbetro.app.ui

// Tapping one ledger line opens the line dialog for that line.
internal fun crewLineAction(
    show: (CrewDlg) -> Unit,
    l: MAny,
    w: MAny,
): () -> Unit = {
    show(CrewDlg.Line(l["kind"].toString(), null, listOf(w), l))
}
