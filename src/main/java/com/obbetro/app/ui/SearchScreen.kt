/*
 * Renders the search page from state the caller owns. q and showDone are MutableState, so edits
 * here write straight back to the caller, which supplies data for the query. Results are grouped
 * by SearchRules.groups, which is recomputed on each composition with the current Show Done value.
 * The body shows one of four states, in this order: recent searches for an empty query, a loading
 * item while there is no data, a not-found line, or one card per group.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.obbetro.shared.truthy

/**
 * Search across lists and items: the query [q], a Show Done switch, then one card per list with
 * its hits ([SearchScreenItemContent]); with no query, the recent searches ([recent]). A hit or
 * a card opens its list through [open].
 */
@Composable
fun SearchScreen(
    q: MutableState<String>,
    data: Map<String, Any?>?,
    error: String?,
    recent: List<String>,
    showDone: MutableState<Boolean>,
    onBack: () -> Unit,
    open: (Map<String, Any?>?) -> Unit,
) {
    val p = LocalPalette.current
    // The trimmed query decides which branch shows, so a query of only spaces counts as empty and
    // brings back the recent searches.
    val qq = q.value.trim()
    val groups = SearchRules.groups(data, showDone.value)
    val recentRow = SearchRecentItemContent(recent, q, p)
    Page("Search", onBack = onBack) {
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Field(q.value, { q.value = it }, "Search", tag = "srch-q")
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Pick("Show Done", showDone.value, "srch-done") { showDone.value = !showDone.value }
                // The offline answer (Repo.searchLocal) covers only what this phone has opened.
                if (truthy(data?.get("local"))) Small("Searched on This Phone")
            }
        }
        ErrLine(error)
        LazyColumn(
            Modifier.fillMaxSize().testTag("search"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The order matters: an empty query wins even when data is present. Loading shows only
            // while there is no error, since ErrLine above already displays it.
            when {
                qq.isEmpty() -> if (recent.isNotEmpty()) {
                    item { Caps("Recent") }
                    items(recent.size, contentType = SearchItemContentType(SearchNullContentType, recent)) { i -> recentRow(this, i) }
                }
                data == null -> if (error == null) item(content = loadingItem)
                groups.isEmpty() -> item { Empty("Nothing found for \u201c$qq\u201d") }
                else -> items(groups.size, contentType = SearchResultContentType(SearchNullContentType, groups)) { i ->
                    SearchScreenItemContent(this, i, groups, p, open, qq)
                }
            }
        }
    }
}
