package com.obbetro.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.long_

/**
 * A home list tile: the list's colour stripe, name, open count and kind (with [showType]), a pin
 * mark when [pinned]. Tapping opens the list; the tile is a drag row of [host] under its
 * [Reorder.tileKey]. [edge] recolours the border, e.g. while a drop lands on it.
 */
@Composable
fun ListTile(
    l: Map<String, Any?>,
    pinned: Boolean,
    ops: HomeOps,
    showType: Boolean = false,
    ls: List<Map<String, Any?>> = emptyList(),
    host: DragHost? = null,
    shared: Boolean = false,
    colorOf: Map<Long, Color> = emptyMap(),
    modifier: Modifier = Modifier,
    edge: Color? = null,
) {
    val p = LocalPalette.current
    val id = long_(l["id"])
    val key = Reorder.tileKey(l)
    val drag = if (host != null) Modifier.dragRow(host, key).dragLift(host, key, Design.shape(chamfer12)) else Modifier
    val open = long_(l["open"]) ?: 0L
    val owner = (l["owner"] as? Map<*, *>)?.get("display_name")?.toString()
    AtCard(modifier.then(drag).testTag("tile-${l["id"]}"), color = id?.let { colorOf[it] } ?: listColor(l, p), edge = edge,
        onClick = { if (id != null) ops.open(id) }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(l["name"]?.toString().orEmpty(), Modifier.weight(1f), color = p.text, fontSize = 16.sp,
                fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (pinned) Icon(Icons.Filled.PushPin, "Pinned", Modifier.size(16.dp), tint = p.muted)
        }
        val sub = listOfNotNull(
            open.takeIf { it > 0 }?.toString(),
            l["kind"]?.toString()?.takeIf { showType },
            owner?.takeIf { shared },
        ).joinToString(" · ")
        if (sub.isNotEmpty()) Text(sub, color = p.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
