/*
 * Adds the crew jobs section as items in the caller's lazy list. Each job is a loosely typed map,
 * and curOf supplies the currency key used to group money totals. The open totals and open job
 * cards are built from the current jobs on every pass. The closed section is one item whose
 * expanded state is stored in SharedPreferences per listId.
 */
package com.obbetro.app.ui

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.obbetro.app.R
import com.obbetro.shared.long_
import com.obbetro.shared.truthy

// Jobs tab of the crew screen: splits jobs into open and closed lists,
// sums the amounts owed per currency, and lists the job cards.
internal fun LazyListScope.crewJobsTab(
    jobs: List<Map<String, Any?>>, canWrite: Boolean,
    curOf: (Map<String, Any?>?) -> String,
    prefs: SharedPreferences, listId: Long,
    onNew: () -> Unit, onOpen: (Long) -> Unit,
) {
    // Each job lands in exactly one of the two lists, decided by truthy on its "closed" value.
    val open = jobs.filter { !truthy(it["closed"]) }
    val closed = jobs.filter { truthy(it["closed"]) }
    if (canWrite) item { GradButton("+ New Job", Modifier.testTag("crew-newjob")) { onNew() } }
    // osd sums due_total and odc sums back_total per currency; a null from long_ adds zero.
    val osd = HashMap<String, Long>(); val odc = HashMap<String, Long>()
    open.forEach { r ->
        osd[curOf(r)] = (osd[curOf(r)] ?: 0L) + (long_(r["due_total"]) ?: 0L)
        // Only positive advances count towards what is owed back
        (long_(r["back_total"]) ?: 0L).takeIf { it > 0 }?.let { odc[curOf(r)] = (odc[curOf(r)] ?: 0L) + it }
    }
    if (open.isNotEmpty()) {
        item {
            CrewSum("Owed on open jobs", CrewMath.moneyGroups(osd, curOf(null)),
                tag = "crew-owed")
        }
    }
    if (odc.isNotEmpty()) {
        item {
            CrewSum("Owed to you (advances)",
                "\u2212" + CrewMath.moneyGroups(odc, curOf(null)).replace(" \u00b7 ", " \u00b7 \u2212"),
                true, "crew-owedyou")
        }
    }
    if (open.isEmpty()) item { Text(stringResource(R.string.crew_no_jobs), color = LocalPalette.current.muted)
 }
    // The "o" prefix keys open cards by id; a missing id gives the key "onull".
    items(open, key = { "o" + it["id"] }) { r ->
        CrewJobCard(r, curOf(r)) { long_(r["id"])?.let { onOpen(it) } }
    }
    if (closed.isNotEmpty()) {
        item {
            // The fold starts expanded unless "0" is stored; remember keeps toggles across
            // recomposition.
            var cl by remember { mutableStateOf(prefs.getString("crewclosed-$listId", "1") != "0") }
            val tot = HashMap<String, Long>()
            closed.forEach { r -> tot[curOf(r)] = (tot[curOf(r)] ?: 0L) + (long_(r["total"]) ?: 0L) }
            CrewFold("Closed (${closed.size})", CrewMath.moneyGroups(tot, curOf(null)),
                cl, "crew-closedsum") {
                cl = !cl; prefs.edit().putString("crewclosed-$listId", if (cl) "1" else "0").apply()
            }
            // Closed cards sit inside this single item as a Column, not as separate lazy items.
            if (cl) Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                closed.forEach { r ->
                    CrewJobCard(r, curOf(r)) { long_(r["id"])?.let { onOpen(it) } }
                }
            }
        }
    }
}
