/*
 * Renders one past payment as a bold header row with the date, job and amount, and a muted pay
 * line beneath it, formatting money with the currency pc passed in.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.obbetro.shared.long_
import com.obbetro.shared.s

/** One settled past payment — "04 Jan · <job> #n" + the amount owed + how it was worked out. */
internal class WorkerPayContent(private val pm: Map<String, Any?>, private val pc: String, private val palette: Palette) {
    @Composable
    fun ColumnScope.Content() {
        Row {
            // A seq above 1 adds a suffix, e.g. seq 3 gives " #3"; a missing seq counts as 1, so
            // no suffix shows.
            Text("${CrewMath.fmt(pm["paid_on"].s())} · ${pm["job_name"]}${if ((pm["seq"].long_() ?: 1L) > 1L) " #${pm["seq"]}" else ""}",
                color = palette.text, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // A missing owed value is shown as zero money instead of failing.
            Text(CrewMath.money(pm["owed"].long_() ?: 0L, pc), color = palette.text, fontWeight = FontWeight.ExtraBold)
        }
        // Pay line underneath, amounts in the payment's currency.
        val fmtAmt = remember(pc) { { amount: Long -> CrewMath.money(amount, pc) } }
        // crewPayLine gets the remembered formatter, which is rebuilt only when pc changes.
        Text(crewPayLine(pm, fmtAmt), color = palette.muted, fontSize = 12.sp)
    }
}
