package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.ShopSection(
    shop: Map<String, Any>?,
    palette: Palette,
    items: List<Map<String, Any>>,
    lastTrip: List<Map<String, Any>>,
    ops: ItemOps,
) {
    Text(shop?.get("name")?.toString().orEmpty(), color = palette.text,
        fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
    for ((cat, rows) in ShopRules.byCat(items)) {
        Caps(cat, palette.cyan, Modifier.padding(top = 10.dp))
        for (it in rows) ItemRow(it, shop, ops, isShop = true)
    }
    if (items.isEmpty()) {
        Text("Everything is in the Cart!", color = palette.ok, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 8.dp))
    }
    if (lastTrip.isNotEmpty()) {
        Caps("In the Cart (" + lastTrip.size + ")", modifier = Modifier.padding(top = 10.dp))
        for (it in lastTrip) ItemRow(it, shop, ops, isShop = true)
    }
}

/**
 * Builds the new order with the tapped pin's id first and the other ids in their current order,
 * with any other copies of that id dropped. For example, ids [a, b, c] with pin b give [b, a, c].
 * An id not found in pins makes the list one longer.
 */
fun pinFrontOrder(pins: List<Map<String, Any>>, pin: Map<String, Any>): List<Any?> =
    listOf(pin["id"]) + pins.map { it["id"] }.filter { it != pin["id"] }

/**
 * Pinned screen: pins grouped by type; tap a pin to open it.
 */
@Composable
fun PinnedScreen(pins: List<Map<String, Any>>?, error: String?,
                 onBack: () -> Unit, onOpen: (Map<String, Any>) -> Unit,
                 onFront: ((Map<String, Any>) -> Unit)? = null,
                 onOrder: ((List<Any?>) -> Unit)? = null,
                 onUnpin: (Map<String, Any>) -> Unit) {
    val palette = LocalPalette.current
    // A null pins list groups as empty. groupBy keeps the order in which each group and pin first
    // appears.
    val groups = (pins ?: emptyList()).groupBy { G02.pinGroup(G02.pinType(it)) }
    Page("Pinned", null, onBack) {
        ErrLine(error)
        // The spinner shows only before any result. If an error arrives with no pins, only the
        // error line shows.
        if (pins == null && error == null) Loading()
        LazyColumn(Modifier.fillMaxSize().testTag("pinned"), contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            for ((type, group) in groups) {
                item { Caps(PINTYPE[type] ?: type, palette.text_2, Modifier.padding(top = 6.dp)) }
                // Keys must be unique across the whole LazyColumn, so pin ids must not repeat
                // between groups. A missing id becomes the key "null".
                items(group, key = { it["id"].toString() }) { pin ->
                    // Front is only offered for shared lists.
                    val canFront = pin["type"] == "share" && pin["ref_id"] != null
                    val front = pin["front"] == true
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // The label uses the type's fixed label first, then the pin's own label,
                        // then "Pin".
                        Btn(PINLABEL[pin["type"]] ?: pin["label"]?.toString() ?: "Pin",
                            onClick = { onOpen(pin) }, variant = Variant.primary,
                            modifier = Modifier.weight(1f).height(52.dp).testTag("pin-open"),
                        ) { s, c ->
                            val mark = if (pin["done"] == true) "✓ " else ""
                            Text("$mark$s", color = c, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        Row(Modifier.padding(start = 8.dp).width(52.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            if (canFront) {
                                // With no onFront given, tapping the star does nothing.
                                Btn(if (front) "★" else "☆", onClick = { onFront?.invoke(pin) },
                                    variant = if (front) Variant.scan else Variant.ghost, size = Size.sm)
                            }
                            Btn("Un-pin", onClick = { onUnpin(pin) }, variant = Variant.ghost, size = Size.sm)
                        }
                    }
                }
            }
            // The empty message needs a loaded, empty list, so it never shows while loading or
            // after an error.
            if (pins != null && pins.isEmpty()) item { Empty("No pins yet\nSave a list or recipe to pin it here.") }
        }
    }
}
