/*
 * Click handler that shows the material dialog for map m.
 */
package com.obbetro.app.ui

internal class CrewMaterialOpen(
    private val show: (CrewDlg) -> Unit,
    private val m: Map<String, Any?>,
) : () -> Unit {
    override operator fun invoke() { show(CrewDlg.Material(m)) }
}
