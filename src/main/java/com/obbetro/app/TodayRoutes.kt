/*
 * Sets up three screens: Today, Search and a list's History. Today loads /api/today into local
 * state on each tick and gives its items tick, move-to-tomorrow, delete and open actions. Search
 * waits for a pause in typing, uses the local search when offline, and keeps recent queries in
 * prefs. History loads a list's hourly snapshots, previews one picked hour and restores it in
 * place or as a copy.
 */
package com.obbetro.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.lifecycleScope
import com.obbetro.app.data.Repo
import com.obbetro.app.ui.Ctx
import com.obbetro.app.ui.HistoryScreen
import com.obbetro.app.ui.ItemOps
import com.obbetro.app.ui.SearchMem
import com.obbetro.app.ui.SearchOpenClick
import com.obbetro.app.ui.SearchRules
import com.obbetro.app.ui.SearchScreen
import com.obbetro.app.ui.TodayScreen
import com.obbetro.app.ui.historyWhen
import com.obbetro.app.ui.jobjs
import com.obbetro.app.ui.load
import com.obbetro.shared.J
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import java.net.URLEncoder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Where the recent searches are kept on this device, one a line. */
private const val SEARCH_RECENT = "search:recent"

/** Today: what is due, and what was left from earlier. */
@Composable
internal fun MainActivity.TodayRoute(c: Ctx) {
    // Filled by loadData; both stay null until the first load ends.
    val data = remember { mutableStateOf<Map<String, Any?>?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    // Loads again whenever c.tick changes.
    LaunchedEffect(c.tick) { loadData("/api/today", data, err) }
    // Opening an item opens its list by id alone, built from the item's list_id.
    val ops = ItemOps(
        tick = { i, to -> launchAct { w("PATCH", "/api/items/${i["id"]}", J.obj("checked" to to)) } },
        tomorrow = { i -> launchAct { moveItemNextDay(i, long_(i["list_id"])) } },
        delete = ItemOpsDeleteRef(this),
        open = { i -> openList(J.obj("id" to i["list_id"])) },
    )
    // onMove does nothing when the list has no numeric id.
    TodayScreen(data.value, err.value, todayBackAction(), ops,
        onOpen = { l -> openList(l) },
        onMove = { l -> long_(l["id"])?.let { id -> launchAct { ListActionsMoveToToday(this, id).execute() } } })
}

/** Search across lists and items. */
@Composable
internal fun MainActivity.SearchRoute(c: Ctx) {
    // Seeded from SearchMem.q, and the effect writes it back, so the query is still there when the
    // user returns to search.
    val q = remember { mutableStateOf(SearchMem.q) }
    val showDone = remember { mutableStateOf(false) }
    // Kept as one newline-joined string; blank lines are dropped, and a missing pref gives an
    // empty list.
    val recent = remember { mutableStateOf(prefs().getString(SEARCH_RECENT, null)?.split('\n')?.filter { it.isNotBlank() } ?: emptyList()) }
    val data = remember { mutableStateOf<Map<String, Any?>?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    // Also keyed on c.tick, so a refresh runs the current search again.
    LaunchedEffect(q.value, c.tick) {
        SearchMem.q = q.value
        val t = q.value.trim()
        // A blank query such as "  " clears the results and the error and sends no request.
        if (t.isEmpty()) { data.value = null; err.value = null; return@LaunchedEffect }
        // Waits for a pause in typing; a new letter cancels this search.
        delay(300)
        // CancellationException is rethrown so that a search cancelled by further typing does not
        // show an error.
        try {
            // Offline with no copy of this search: the lists and items this phone has opened.
            data.value = try { app.repo.get("/api/search?q=" + URLEncoder.encode(t, "UTF-8")) } catch (e: Repo.Offline) { app.repo.searchLocal(t) }
            err.value = null
        } catch (e: Exception) { if (e is CancellationException) throw e; err.value = errText(e) }
    }
    // On a result tap, the current query goes to the front of the recent searches through
    // SearchRules.remember and is saved before the list opens.
    SearchScreen(q, data.value, err.value, recent.value, showDone, searchBackAction()) { m ->
        recent.value = SearchRules.remember(recent.value, q.value)
        prefs().edit().putString(SEARCH_RECENT, recent.value.joinToString("\n")).apply()
        // A null result opens the list with an empty object.
        SearchOpenClick(m) { openList(m ?: J.obj()) }()
    }
}

/** A list's history: browse the hours, preview, restore. */
@Composable
internal fun MainActivity.HistoryRoute(c: Ctx, id: Long) {
    // Keyed by list id, so each list's history is loaded under its own key.
    val (d, e) = c.load("history-$id", "/api/lists/$id/snapshots")
    // The picked hour and its preview are reset when the list id changes.
    val sel = remember(id) { mutableStateOf<Long?>(null) }
    val preview = remember(id) { mutableStateOf<Map<String, Any?>?>(null) }
    // Shows "List" when the snapshots reply has no list name.
    val name = s(o(d?.get("list"))?.get("name")) ?: "List"
    // onPick clears the old preview before loading, so it is not shown for a new hour; load
    // failures other than cancellation are shown as a toast. onRestore's copy flag picks a restore
    // into a new list over one in place.
    HistoryScreen(name, d?.let { jobjs(it["hours"]) }, e, sel, preview.value, historyBackRef(this),
        onPick = { end ->
            preview.value = null
            lifecycleScope.launch { runCatching { loadPreview(this@HistoryRoute, id, end, preview) }.onFailure { if (it !is CancellationException) toast(errText(it)) } }
        },
        onRestore = { end, copy ->
            launchAct { if (copy) restoreSnapshotCopy(id, end, ::historyWhen, name) else restoreSnapshot(this, id, end, ::historyWhen) }
        })
}
