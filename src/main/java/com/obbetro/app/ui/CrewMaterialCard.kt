/*
 * Wraps one material in an AtCard tagged "crew-mat" and hands all its constructor values to
 * CrewMaterialCardContent, whose ColumnScope Render runs inside the card's content scope.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

// One material card: an AtCard whose body is CrewMaterialCardContent.
internal class CrewMaterialCard(
    private val detail: String?,
    private val m: Obj,
    private val p: Palette,
    private val money: (Long) -> String,
    private val write: Boolean,
    private val show: (CrewDlg) -> Unit,
) {
    @Composable
    fun Render() {
        AtCard(Modifier.testTag("crew-mat")) {
            // With supplies the content object as an extra receiver, so Render gets both it and
            // the card's scope.
            with(CrewMaterialCardContent(detail, m, p, money, write, show)) { Render() }
        }
    }
}
