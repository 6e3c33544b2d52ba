package com.obbetro.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * onPick receives the region key, not its display name. A pick never calls onClose here, so
 * closing the sheet is up to the caller.
 */
@Composable
fun RoadRegionPicker(have: List<String>, onClose: () -> Unit, onPick: (String) -> Unit) {
    val p = localPalette.current
    var q by remember { mutableStateOf("") }
    AtSheet("Add a State or Country", "road-regionsheet", onClose) {
        RpField(q, { q = it }, tag = "road-region-q", placeholder = "State, province or country", maxLength = 60, leadIcon = Icons.Outlined.Search)
        // The query is trimmed and lowercased once, so " Tex " searches as "tex". An empty query
        // matches every region not yet in the trip. A code match needs the whole code, so "tx"
        // finds TX but "t" does not.
        val nq = q.trim().lowercase()
        // Regions not yet in the trip whose name contains the query, or whose code equals it; at most 12
        val items = RoadCore.STATES.entries.filter { e ->
            e.key !in have &&
                (nq.isEmpty() || e.value.lowercase().contains(nq) || e.key.lowercase() == nq)
        }.take(12)
        for (e in items) {
            Row(
                Modifier.fillMaxWidth().clip(Chamfer6).clickable { onPick(e.key) }
                    .testTag("road-region-${e.key}").padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Regions with no STATE_ICON entry fall back to the "pin" icon.
                val icon = RP.icon(RoadCore.STATE_ICON[e.key] ?: "pin")
                Icon(icon, null, tint = p.accent)
                Spacer(Modifier.width(10.dp))
                Column(horizontalAlignment = Alignment.Start) { Text(e.value, color = p.text, fontWeight = FontWeight.Bold); RpMut(e.key, size = 12) }
            }
        }
        // This also shows when every region is already in the trip.
        if (items.isEmpty()) RpMut("No match.")
        RpHint("Regions can be US states, Canadian provinces or whole countries, mixed in one trip.")
    }
}
