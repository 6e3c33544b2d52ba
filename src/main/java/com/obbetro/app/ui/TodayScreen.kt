/*
 * Renders the Today page from one loaded map: an optional Earlier section of leftover tasks, then
 * today's tasks, each split into one card per list. TodayScreen reads the earlier, groups and date
 * entries and hands both sections to todayGroups. The only difference between the two sections is
 * whether a move callback is passed. That callback turns on the Move to Today button and the day
 * each leftover row came from. Row actions go through the given ItemOps, and list names open
 * through onOpen.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obbetro.shared.Offline
import com.obbetro.shared.WhenParser
import com.obbetro.shared.o
import com.obbetro.shared.s
import java.util.TimeZone

/**
 * Today: the open tasks left from earlier days ("Earlier"), each list's with a way to move them
 * to today ([onMove]), then today's tasks grouped by list. [ops] works the rows; tapping a
 * list's name opens it ([onOpen]).
 */
@Composable
fun TodayScreen(
    data: Map<String, Any?>?,
    error: String?,
    onBack: () -> Unit,
    ops: ItemOps,
    onOpen: (Map<String, Any?>) -> Unit,
    onMove: (Map<String, Any?>) -> Unit,
) {
    // These are read before the null check below; when data is null, the lazy column returns
    // before either list is drawn.
    val earlier = jobjs(data?.get("earlier"))
    val groups = jobjs(data?.get("groups"))
    // The date entry is handed to every ItemRow in both sections as today.
    val today = s(data?.get("date"))
    Page("Today", onBack = onBack) {
        ErrLine(error)
        LazyColumn(
            Modifier.fillMaxSize().testTag("today"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // With no data yet, the loading row shows only if there is no error as well; when the
            // load failed, the ErrLine above is all that shows.
            if (data == null) {
                if (error == null) item(content = loadingItem)
                return@LazyColumn
            }
            // Leftover groups get the move callback. Today's groups below get null, so they show
            // neither the Move button nor a from-day on their rows.
            if (earlier.isNotEmpty()) {
                item(content = earlierHeaderItem)
                todayGroups(earlier, ops, today, onOpen, onMove)
            }
            item(content = todayHeaderItem)
            // The Today header always shows once data is in, even when both sections are empty.
            if (groups.isEmpty()) item(content = todayEmptyItem)
            else todayGroups(groups, ops, today, onOpen, null)
        }
    }
}

/** One card per list: its name (opens it), Move to Today for leftovers, and its rows. */
private fun LazyListScope.todayGroups(
    groups: List<Map<String, Any?>>, ops: ItemOps, today: String?,
    onOpen: (Map<String, Any?>) -> Unit, onMove: ((Map<String, Any?>) -> Unit)?,
) {
    // One lazy item per group, keyed by position; a group whose list entry is missing draws
    // nothing, and the other groups still show.
    items(groups.size) { i ->
        val g = groups[i]
        val list = o(g["list"]) ?: return@items
        val p = LocalPalette.current
        // Any role other than viewer, including a missing role, counts as writable; this gates the
        // Move button and is passed on to every row.
        val canWrite = list["role"] != "viewer"
        AtCard(Modifier.testTag("today-group"), color = listColor(list, p)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(s(list["name"]).orEmpty(), Modifier.weight(1f).clickable { onOpen(list) }.testTag("today-list-${list["id"]}"),
                    color = p.text, fontWeight = FontWeight.Bold)
                if (onMove != null && canWrite) TextButton({ onMove(list) }, Modifier.testTag("today-move-${list["id"]}")) {
                    Text("Move to Today", color = p.accent)
                }
            }
            // For leftovers, the from-day prefers the first ten characters of due_date. Only when
            // that is absent is due_at parsed to epoch millis and turned into a date in the
            // device's time zone, so a timed task shows the local day it falls on.
            for (row in jobjs(g["items"])) {
                // A leftover says which day it is from.
                val from = if (onMove != null) s(row["due_date"])?.take(10) ?: s(row["due_at"])?.let { iso ->
                    Offline.parseIsoMs(iso)?.let { WhenParser.localParts(TimeZone.getDefault().id, it).date }
                } else null
                // fromDay stays null for today's groups, and for leftover rows with neither date
                // field or an unparsable due_at.
                ItemRow(row, list, ops, fromDay = from, canWrite = canWrite, today = today)
            }
        }
    }
}
