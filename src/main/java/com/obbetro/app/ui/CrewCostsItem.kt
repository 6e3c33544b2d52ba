/*
 * Draws two stacked cards for one job map inside a lazy list: a project cost breakdown and a
 * tappable materials summary. Each amount is read from the map by key, turned into a Long by long
 * and shown as zero when that yields null. Every amount goes through CrewMath.money with the same
 * currency and cents flag, so both cards format alike. Tapping the materials card calls
 * openMaterials.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.long

/**
 * Being a LazyItemScope extension, this can only be called from inside a lazy list item block.
 */
@Composable
internal fun LazyItemScope.CrewCostsItem(
    j: Map<String, Any?>,
    c: Palette,
    openMaterials: () -> Unit,
    currency: String?,
    isNewJob: Boolean,
    isEditable: Boolean,
) {
    // One cents setting for every amount on both cards.
    val cents = CrewMath.hasCents(j["project_total"], j["total"], j["materials_cost"], j["materials_delivery"], j["materials_total"])
    // Project total, then its crew, materials and delivery parts.
    AtCard(modifier = Modifier.testTag("crew-project")) {
        Row(verticalAlignment = Alignment.Top) {
            // The weight on this title takes the free width, which pushes the total to the right
            // edge.
            Text(
                if (isNewJob) "Project cost" else "Project cost so far",
                modifier = Modifier.weight(1f),
                color = c.text,
                fontWeight = FontWeight.Bold,
            )
            Text(
                CrewMath.money(long(j["project_total"]) ?: 0L, currency, cents),
                color = c.text,
                fontWeight = FontWeight.ExtraBold,
            )
        }
        CrewSum("Crew", CrewMath.money(long(j["total"]) ?: 0L, currency, cents))
        CrewSum("Materials", CrewMath.money(long(j["materials_cost"]) ?: 0L, currency, cents))
        CrewSum("Delivery", CrewMath.money(long(j["materials_delivery"]) ?: 0L, currency, cents))
    }
    Spacer(Modifier.height(10.dp))
    // This count picks the subtitle text and decides whether the materials total is shown.
    val mCount = long(j["materials_count"]) ?: 0L
    AtCard(modifier = Modifier.testTag("crew-materials"), accent = c.cyan, onClick = openMaterials) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Inventory2, null, modifier = Modifier.size(20.dp), tint = c.cyan)
            Spacer(Modifier.width(8.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text("Materials", color = c.text, fontWeight = FontWeight.ExtraBold)
                // For example, a count of 1 gives "1 Item" and 3 gives "3 Items"; with a count of
                // 0, an editable job shows the add prompt and any other job shows "None Yet".
                Text(
                    if (mCount > 0) "$mCount ${if (mCount == 1L) "Item" else "Items"}" else if (isEditable) "Tap to Add Sand, Cement, Wood…" else "None Yet",
                    color = c.muted, fontSize = 13.sp,
                )
            }
            // The total appears only when the count is above zero, so an empty list shows no zero
            // amount.
            if (mCount > 0) {
                Text(
                    CrewMath.money(long(j["materials_total"]) ?: 0L, currency, cents),
                    color = c.text, fontWeight = FontWeight.Bold,
                )
            }
            // The chevron marks the card as something that opens the materials view on tap.
            Icon(Icons.Filled.ChevronRight, null, tint = c.muted)
        }
    }
}
