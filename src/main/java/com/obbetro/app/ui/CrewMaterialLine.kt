/*
 * Shows one material group in two lines. A top-aligned row holds the name and the total, which
 * falls back to money(0). A muted line follows with the buy count, each unit entry formatted by
 * CrewUnitLabel, and a delivery part.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.obbetro.shared.long_

// Card body for one material group: name and total, then buys, unit summaries and delivery.
internal class CrewMaterialLine(
    private val g: Obj,
    private val money: (Long) -> String,
    private val p: Palette,
) {
    /**
     * Lets any value call the top-level jobjs converter as an extension, giving the list of maps
     * that is fed to the unit formatter.
     */
    private fun Any?.jobjs(): List<Map<String, Any?>> = jobjs(this)

    @Composable
    fun ColumnScope.Render() {
        Row(verticalAlignment = Alignment.Top) {
            Text(
                g["name"].toString(),
                Modifier.weight(1f),
                color = p.text,
                fontWeight = FontWeight.Bold,
            )
            Text(money(g["total"].long_() ?: 0L), color = p.text, fontWeight = FontWeight.Bold)
        }
        // The raw value is placed in a string template, so a missing entry appears as "null".
        val lines = g["lines"]
        // The formatter is kept across recompositions and built anew only when money changes.
        val label = remember(money) { CrewUnitLabel(money) }
        val units = g["units"].jobjs().joinToString(" · ", transform = label)
        // Example: delivery_cents 500 appends " · Delivery " plus money(500), while 0 or a missing
        // value appends nothing.
        val delivery = g["delivery_cents"].long_() ?: 0L
        Text(
            "$lines buys · $units" + (if (delivery > 0) " · Delivery ${money(delivery)}" else ""),
            color = p.muted,
            fontSize = 12.sp,
        )
    }
}
