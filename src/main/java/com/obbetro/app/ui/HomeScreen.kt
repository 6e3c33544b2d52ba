/*
 * Builds the home screen from the loaded JSON map: homeGroups sorts the user's visible lists into
 * titled groups, HomeScreen turns the trip card, the pinned strip and each group into keyed
 * blocks, and then lays them out in a LazyColumn in the saved layout order. Two DragHosts share
 * that column. Block items are keyed "b-" and reorder the blocks through onArrange. Tiles need a
 * long press, are keyed "t-", and reorder only within their group through ops.order. The menu,
 * arrange, hidden and sharing sheets are driven by local state flags, and each one clears its own
 * flag when it closes.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy

/** A JSON map as the home ops take it. */
@Suppress("UNCHECKED_CAST")
internal fun Map<String, Any?>.nn(): Map<String, Any> = this as Map<String, Any>

/**
 * The home's list groups in block order (see [HomeArrange.DEFAULT]), hidden lists left out:
 * my own ("Just Me", or "Shared" once others are on it), the lists of the household's kids,
 * other household lists, and lists from outside the household ("Shared with Me").
 */
fun homeGroups(data: Map<String, Any?>?, me: Long?): List<Pair<String, List<Map<String, Any?>>>> {
    // Hidden lists are dropped here; HomeScreen gathers them separately for the hidden link and
    // dialog.
    val mine = jobjs(data?.get("lists")).filter { !truthy(it["hidden"]) }
    val title = { l: Map<String, Any?> ->
        when {
            long_(l["owner_id"]) == me -> if (jobjs(l["members"]).size > 1) "Shared" else "Just Me"
            l["owner_kind"] == "child" -> "Kids"
            else -> "Other"
        }
    }
    // Shared lists are never split by owner kind; they all land in one "Shared with Me" group.
    val shared = jobjs(data?.get("shared_with_me")).filter { !truthy(it["hidden"]) }
    // groupBy keeps each title in the order it first appears, and the added pair always exists, so
    // the filter drops "Shared with Me" when nothing is shared. The stable sort then applies the
    // default block order.
    return (mine.groupBy(title) + ("Shared with Me" to shared)).entries
        .filter { it.value.isNotEmpty() }
        .sortedBy { HomeArrange.DEFAULT.indexOf(HomeArrange.groupKey(it.key)) }
        .map { it.key to it.value }
}

/**
 * Home: the pinned strip and the list groups as arrangeable blocks (order and collapse), the
 * trip card and a kid's star bar, the hidden and archived links, and the home menu. Tiles open,
 * swipe for their actions and drag (long press) to reorder within their group; blocks move by
 * their grip or in Arrange Home. [ops] carries every list action; [onArrange] gets a new layout.
 */
@Composable
fun HomeScreen(
    c: Ctx,
    data: Map<String, Any?>?,
    error: String?,
    pins: List<Map<String, Any?>>,
    layout: HomeLayout,
    ops: HomeOps,
    tip: Boolean,
    onArrange: (HomeLayout) -> Unit,
    onShow: (Map<String, Any?>) -> Unit,
    onNew: () -> Unit,
    onQuickAdd: () -> Unit,
    onWordmark: () -> Unit,
) {
    val p = LocalPalette.current
    // The groups are recomputed from data on every recomposition; no copy of them is remembered.
    val groups = homeGroups(data, c.me)
    // all includes hidden lists and shared lists, so the hidden count covers both sources.
    val all = jobjs(data?.get("lists")) + jobjs(data?.get("shared_with_me"))
    val hidden = all.filter { truthy(it["hidden"]) }
    val kid = c.app.session.user?.get("kind") == "child"
    var menu by remember { mutableStateOf(false) }
    var arrange by remember { mutableStateOf(false) }
    var hiddenOpen by remember { mutableStateOf(false) }
    var sharing by remember { mutableStateOf<Map<String, Any?>?>(null) }
    var overTile by remember { mutableStateOf<String?>(null) }
    // Tiles start dragging only on a long press, which leaves taps and swipes free. Blocks use the
    // default host and are moved by their grip.
    val tiles = remember { DragHost(longPress = true) }
    val blockHost = remember { DragHost() }
    // The share act opens this screen's sharing dialog; every other act goes to the route.
    val tileOps = HomeOps(ops.open, ops.pin, ops.hide, ops.move, ops.openPin, ops.pinOrder, ops.order,
        { l, a -> if (a == "share") sharing = l else ops.act?.invoke(l, a) }, ops.badge, ops.unpin, ops.userKind, ops.onSwiped)

    val blocks = buildList {
        // The trip block exists only when the capability is on. Its content draws the heading
        // passed in and then the trip card.
        if (com.obbetro.app.Caps.has("travelogue_v2")) add(HomeBlock(HomeArrange.TRIP, "Trip", "") { h -> h(); RoadHomeCard(c) })
        // The pinned block appears only when there is at least one pin; its summary reads, for
        // example, "3 Pinned".
        if (pins.isNotEmpty()) add(HomeBlock(HomeArrange.PINNED, "Pinned", "${pins.size} Pinned") { h -> h() })
        groups.forEach { (t, rows) ->
            add(HomeBlock(HomeArrange.groupKey(t), t, "${rows.size} List${if (rows.size == 1) "" else "s"}") { h -> h() })
        }
    }.associateBy { it.key }
    // visible holds the block keys in display order, worked out from the saved order and the
    // blocks present in this composition.
    val visible = HomeArrange.ordered(layout.order, blocks.keys.toList())
    val toggle = { k: String -> onArrange(HomeArrange.toggle(layout, k)) }
    // Column count from screen width. A count of 1 renders each group as a plain list, and
    // anything more renders it as grid rows.
    val cols = CardGrid.cols(LocalConfiguration.current.screenWidthDp)

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 12.dp, top = 8.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Wordmark(onWordmark)
                Spacer(Modifier.weight(1f))
                SqIcon(Icons.Filled.Add, "New List", tag = "home-new", onClick = onNew)
                Spacer(Modifier.width(8.dp))
                SqIcon(Icons.Filled.MoreVert, "Menu", tag = "home-menu") { menu = true }
            }
            ErrLine(error)
            // Block drops find the block under the finger among the "b-" items, strip the prefix,
            // move it within visible, and save the result; a drop over nothing changes nothing.
            LazyColumn(
                Modifier.fillMaxSize().testTag("home")
                    .dragHost(blockHost, onMove = { _, _ -> }, onDrop = { k ->
                        val over = Reorder.over(blockHost.ordered("b-"), k, blockHost.finger)?.removePrefix("b-")
                        if (over != null) onArrange(HomeArrange.moved(layout, HomeArrange.move(visible, k.removePrefix("b-"), over)))
                    })
                    .dragHost(tiles, onMove = { k, y -> overTile = Reorder.over(tiles.ordered("t-"), k, y) }, onDrop = { k ->
                        val over = overTile; overTile = null
                        val g = groups.firstOrNull { (_, rows) -> rows.any { Reorder.tileKey(it) == k } }
                        val from = g?.second?.firstOrNull { Reorder.tileKey(it) == k }
                        val to = g?.second?.firstOrNull { Reorder.tileKey(it) == over }
                        // A tile only moves within its own group.
                        if (g != null && from != null && to != null)
                            ops.order?.invoke(Reorder.homeIds(groups, g.first, Reorder.moveTo(g.second, from, to)).filterNotNull())
                    }),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = ListMessages.HOME_BOTTOM_PAD.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The spinner shows only before the first load, while there is neither data nor an
                // error.
                if (data == null && error == null) item { Loading() }
                if (kid) item { KidStarBar(c) }
                // The swipe tip shows only when there is at least one group with tiles to swipe.
                if (tip && groups.isNotEmpty()) item { NotePill(ListMessages.swipeTip(kid), Modifier.testTag("swipe-tip")) }
                // The empty state waits for data, so a loading or failed home does not claim to
                // have no lists.
                if (data != null && groups.isEmpty() && pins.isEmpty()) item(content = homeEmptyItem)
                for (k in visible) {
                    // Saved layout keys with no block this time, such as the pinned block with no
                    // pins, are skipped.
                    val b = blocks[k] ?: continue
                    val collapsed = k in layout.collapsed
                    // The "b-" prefix matches the prefix the block host searches on drop; changing
                    // one requires changing the other.
                    item(key = "b-$k") {
                        val row = Modifier.dragRow(blockHost, "b-$k").dragLift(blockHost, "b-$k", Design.shape(chamfer12))
                        // A collapsed block shows only its slim row; the continue below also skips
                        // its pinned or group rows.
                        if (collapsed) BlockSlim(b.label, b.summary, blockHost, k, { toggle(k) }, row)
                        else Column(row, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The lambda passed to content draws the block's heading row, with its
                            // label and controls.
                            b.content {
                                Row(Modifier.fillMaxWidth().testTag("blk-head-$k"), verticalAlignment = Alignment.CenterVertically) {
                                    Caps(b.label, p.muted, Modifier.weight(1f))
                                    BlockControls(blockHost, k, b.label, false) { toggle(k) }
                                }
                            }
                        }
                    }
                    if (collapsed) continue
                    // Pinned rows follow the pinned heading as separate lazy items rather than
                    // living inside the block's column.
                    if (k == HomeArrange.PINNED) pinnedRows(pins, p, tileOps)
                    // The group whose key matches this block supplies the tiles; the trip and
                    // pinned blocks match no group and add none.
                    groups.firstOrNull { HomeArrange.groupKey(it.first) == k }?.let { (t, rows) ->
                        groupRows(t, rows, pins, tileOps, all, tiles, overTile?.let { hashMapOf(it to p.accent) } ?: HashMap(), cols)
                    }
                }
                // The footer has a fixed key, so it keeps its identity as the blocks above it
                // move.
                item(key = "foot") {
                    Column(Modifier.fillMaxWidth().padding(top = ListMessages.FOOTER_GAP.dp)) {
                        if (hidden.isNotEmpty()) TextRowBtn(ListMessages.hiddenLabel(hidden.size), Icons.Filled.VisibilityOff, "home-hidden") { hiddenOpen = true }
                        // A missing or unreadable archived count is treated as 0, which hides the
                        // archived link.
                        val archived = long_(data?.get("archived_count")) ?: 0L
                        if (archived > 0) TextRowBtn("Archived Lists ($archived)", Icons.Filled.Archive, "home-archived") { c.go(Screen.Archived) }
                        Text(ListMessages.FOOTER, Modifier.fillMaxWidth().padding(vertical = ListMessages.LINK_PAD_V.dp),
                            color = p.muted, fontSize = 11.sp)
                    }
                }
            }
        }
        Box(Modifier.align(Alignment.BottomEnd).padding(20.dp)) {
            // The quick-add button is a sibling of the column, so it floats over the list at the
            // bottom-end corner.
            SqIcon(Icons.Filled.Bolt, "Quick Add", tag = "home-quick", onClick = onQuickAdd)
        }
    }

    // The menu's Notifications row counts the invitations waiting.
    val bellInvites = if (menu) jobjs(c.load("home-bell", "/api/notifications").first?.get("invites")).size else 0
    // listOfNotNull drops the rows whose condition fails, for example Countdowns when the design
    // flag is off.
    if (menu) AtSheet("Menu", "home-menu-sheet", { menu = false }) {
        listOfNotNull(
            HomeMenuRow("menu-bell", "Notifications" + (BellRules.badge(0, bellInvites)?.let { " ($it)" } ?: ""), Icons.Outlined.Notifications) { c.go(Screen.Bell) },
            HomeMenuRow("menu-people", "People", Icons.Outlined.People) { c.go(Screen.People) },
            if (Design.countdowns) HomeMenuRow("menu-countdowns", "Countdowns", Icons.Outlined.HourglassEmpty) { c.go(Screen.Countdowns) } else null,
            if (StarRules.canOpen(c.app.session.user)) HomeMenuRow("menu-stars", if (kid) "My Stars" else "Stars & Rewards", Icons.Outlined.StarOutline) { c.go(Screen.Stars) } else null,
            HomeMenuRow("menu-pinned", "Pinned", pinIcon) { c.go(Screen.Pinned) },
            HomeMenuRow("menu-arrange", "Arrange Home", Icons.Filled.Dashboard) { arrange = true },
            if (hidden.isNotEmpty()) HomeMenuRow("menu-hidden", ListMessages.hiddenLabel(hidden.size), Icons.Filled.VisibilityOff) { hiddenOpen = true } else null,
            HomeMenuRow("menu-archived", "Archived Lists", Icons.Filled.Archive) { c.go(Screen.Archived) },
            HomeMenuRow("menu-deleted", "Snapshots", Icons.Filled.History) { c.go(Screen.Deleted) },
            HomeMenuRow("menu-settings", "Settings", Icons.Filled.Settings) { c.go(Screen.Settings) },
            HomeMenuRow("menu-today", "Today", Icons.Outlined.WbSunny) { c.go(Screen.Today) },
            HomeMenuRow("menu-search", "Search", Icons.Outlined.Search) { c.go(Screen.Search) },
        ).forEach { r ->
            TextRowBtn(r.label, r.icon, r.tag) { menu = false; r.onClick() }
        }
    }
    // Only visible blocks are listed. step returns null at either end, so ↑ on the first block or
    // ↓ on the last does nothing.
    if (arrange) AtSheet("Arrange Home", "arrange-sheet", { arrange = false }) {
        visible.forEach { k ->
            val b = blocks[k] ?: return@forEach
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(b.label, Modifier.weight(1f), color = p.text)
                RowBtn("↑", tag = "arr-up-$k") { HomeArrange.step(visible, k, -1)?.let { onArrange(HomeArrange.moved(layout, it)) } }
                Spacer(Modifier.width(6.dp))
                RowBtn("↓", tag = "arr-down-$k") { HomeArrange.step(visible, k, 1)?.let { onArrange(HomeArrange.moved(layout, it)) } }
                Spacer(Modifier.width(6.dp))
                BlockChevron(b.label, k in layout.collapsed) { toggle(k) }
            }
        }
    }
    // Picking a hidden list closes the dialog first, then hands the list to onShow.
    if (hiddenOpen) HiddenDialog(hidden, { hiddenOpen = false }) { l -> hiddenOpen = false; onShow(l) }
    // sharing is set only by the share act in tileOps and is cleared when the dialog closes.
    sharing?.let { l -> SharingDialog(l, tileOps) { sharing = null } }
}

/** The pinned block's rows: open, move to the front, unpin. */
private fun LazyListScope.pinnedRows(pins: List<Map<String, Any?>>, p: Palette, ops: HomeOps) {
    // With no pinOrder op, the move-to-front action is passed as null. Unpin is a no-op when the
    // op is missing.
    val row = PinnedItemContent(pins, p, { ops.openPin(it.nn()) },
        ops.pinOrder?.let { order -> { pin -> order(pinFrontOrder(pins.map { it.nn() }, pin.nn()).filterNotNull()) } },
        pins, { ops.unpin?.invoke(it.nn()) })
    // Pin items are keyed "p-" plus the pin id, so they never collide with the block or tile keys.
    items(pins.size, key = { "p-" + pins[it]["id"] }) { i -> row(this, i) }
}

/** One group's tiles: a list of tiles, or rows of a grid on a wide screen. */
private fun LazyListScope.groupRows(
    title: String, rows: List<Map<String, Any?>>, pins: List<Map<String, Any?>>, ops: HomeOps,
    all: List<Map<String, Any?>>, host: DragHost, edgeOf: HashMap<String, Color>, cols: Int,
) {
    if (cols <= 1) {
        // Each tile's lazy key comes from its tile key. When the key function gives null, the row
        // index is used instead.
        val key = HomeListKey({ Reorder.tileKey(o(it)!!) }, rows)
        items(rows.size, key = { key(it) ?: it }, contentType = HomeListType(HomeListNoKey, rows)) { i ->
            HomeListItem(rows, pins, title, edgeOf, ops, all, host, emptyMap())(this, i)
        }
    } else {
        // For example, seven lists at three columns give rows of 3, 3 and 1; GridRow pads the last
        // row with spacers.
        val grid = rows.chunked(cols)
        // A grid row's key joins its list ids, for example "r-4,9,12", so reordering tiles gives
        // the affected rows new keys.
        val key = HomeGridKey({ r -> "r-" + (r as List<*>).joinToString(",") { o(it)?.get("id").toString() } }, grid)
        items(grid.size, key = { key(it) ?: it }, contentType = HomeGridType(HomeGridNoKey, grid)) { i ->
            HomeGridItem(grid, cols, pins, title, edgeOf, ops, all, host, emptyMap())(this, i)
        }
    }
}

/**
 * Who a list is shared with; an owner can go on to manage the sharing (the list's share sheet), anyone
 * else on it can leave.
 */
@Composable
private fun SharingDialog(l: Map<String, Any?>, ops: HomeOps, onClose: () -> Unit) {
    val p = LocalPalette.current
    val members = jobjs(l["members"])
    // Closing happens before every action, so the dialog is gone before manage or leave runs.
    AlertDialog(
        onDismissRequest = onClose,
        modifier = Modifier.testTag("sharing"),
        title = { Text(s(l["name"]).orEmpty(), color = p.text) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The subtitle gets the total member count and the number of members whose role is
                // not viewer.
                Text(ListMessages.sharedSub(members.size, members.count { it["role"] != "viewer" }), color = p.muted)
                members.forEach { m -> Text(nameOf(m) + if (m["role"] == "owner") " · Owner" else "", color = p.text) }
            }
        },
        confirmButton = {
            when {
                // The manage check comes first, so a member who can manage never sees Leave. An
                // owner without can_manage gets no action button.
                truthy(l["can_manage"]) -> DlgBtn({ onClose(); ops.act?.invoke(l.nn(), "manage") }, Modifier.testTag("sharing-manage"),
                    content = ComposableSingletonsHomeScreen.sharingManageLabel)
                l["role"] != "owner" -> DangerBtn({ onClose(); ops.act?.invoke(l.nn(), "leave") }, Modifier.testTag("sharing-leave"),
                    content = ComposableSingletonsHomeScreen.sharingLeaveLabel)
                else -> ComposableSingletonsHomeScreen.sharingNoAction()
            }
        },
        dismissButton = { DlgBtn(onClose, content = ComposableSingletonsHomeScreen.sharingCloseLabel) },
    )
}
