package com.obbetro.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.idEq
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy

@Composable fun ShopScreen(
    trip: Map<String, Any?>?, loading: String?, shop: Map<String, Any?>?,
    showSplash: Boolean, splashSub: String?, start: Boolean,
    shops: List<Map<String, Any?>>, onStart: (Long, String) -> Unit,
    onRestart: () -> Unit, onEnd: () -> Unit,
    lists: List<Map<String, Any?>>, pal: Palette,
    ops: ItemOps,
)
{
    var selectedShop by remember { mutableStateOf<Long?>(null) }
    Page {
        // Status line of the running trip
        if (trip != null) {
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp).testTag("tripstatus"),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.Outlined.ShoppingCart,
                    null,
                    modifier = Modifier.size(20.dp),
                    tint = pal.accent
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    R2BTrip.status(start, showSplash, splashSub),
                    color = pal.muted,
                    fontSize = 14.sp
                )
            }
        }
        ErrLine(loading)
        // The spinner shows only while there is no shop and no message in loading, so an error
        // line replaces it rather than sitting beside it.
        if (shop == null && loading == null) Loading()
        // The two branches are exclusive: with the splash hidden the trip-add row shows; with it
        // shown, the picker and add bar appear only before the trip starts and when shops is not
        // empty.
        if (trip != null && !showSplash) R2ETripAdd(
            splashSub,
            s(o(trip["store"])?.get("name")),
            start,
            shops,
            onStart
        )
        else if (trip != null && shops.isNotEmpty() && !start) {
            // With a single shop the picker row is not drawn, so selectedShop can only be set when
            // there are two or more shops.
            if (shops.size > 1) Row(
                modifier = Modifier.padding(horizontal = 16.dp)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                shops.forEach { s ->
                    Pick(
                        s["name"].toString(),
                        idEq(selectedShop, s["id"]),
                        onClick = { selectedShop = long_(s["id"]) })
                }
            }
            // Entered text reaches onStart only once a shop has been picked; while selectedShop is
            // null it is dropped.
            AddBar("Add to the Trip, Try \"2 Gal Milk\"", { t ->
                selectedShop?.let { onStart(it, t) }
            }) { }
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize().testTag("shop"),
            contentPadding = PaddingValues(16.dp, 4.dp, 16.dp, 40.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Restart is offered once the trip has started, End before that.
            if (trip != null && showSplash) item {
                if (start) GradButton(
                    "Restart Trip",
                    Modifier.testTag("triprestart"),
                    icon = Icons.Filled.Refresh,
                    onClick = onRestart
                )
                else GradButton(
                    "End Trip",
                    Modifier.testTag("tripend"),
                    icon = Icons.Filled.Stop,
                    onClick = onEnd
                )
            }
            lists.forEach { l ->
                val list = o(l["list"])
                val li = objs(l["items"])
                val op = li.filter { !truthy(it["checked"]) }
                val po = li.filter { truthy(it["checked"]) }
                // Keys come from the list id, so two lists with the same id, or two without one
                // (both "lnull"), would give duplicate keys, which LazyColumn rejects.
                item(key = "l" + list?.get("id")) {
                    AtCard(tint = listColor(list, pal)) {
                        if (op.isEmpty() && po.isEmpty()) Text(
                            "No items yet",
                            color = pal.muted,
                            fontSize = 14.sp
                        )
                        // Unchecked items are drawn before checked ones, each group keeping its
                        // order from the items array.
                        op.forEach { ItemCard(it, pal, ops) }
                        po.forEach { ItemCard(it, pal, ops) }
                    }
                }
            }
        }
    }
}
