/*
 * Lays out the crew screen's workers tab as lazy-list items, splitting the workers by their
 * "archived" flag. Pay-by and currency controls appear only for users who can write, and changes
 * go through the callbacks and c.act.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.s
import com.obbetro.shared.truthy

// Builds the workers tab of the crew screen: the add button, the pay-by and currency row, the
// active worker list or its empty message, and the archived workers.
internal fun LazyListScope.crewWorkersTab(c: Ctx, listId: Long, d: Map<String, Any?>, workers: List<Map<String, Any?>>, canWrite: Boolean, defCur: String, onAdd: () -> Unit, onOpen: (Long) -> Unit, onCur: () -> Unit) {
    // Each worker lands in exactly one of the two lists, since arc uses the same truthy test
    // without the negation.
    val act = workers.filter { truthy(it.get("archived")).not() }
    val arc = workers.filter { truthy(it.get("archived")) }
    if (canWrite) {
        item {
            GradButton(text = "+ Add Worker", onClick = onAdd, modifier = Modifier.testTag("crew-addworker"))
        }
        item {
            // When the list has no "pay_by" value, "day" is shown as selected.
            val usual = s(d.get("pay_by")) ?: "day"
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Usually Pay by", color = LocalPalette.current.muted, fontSize = 13.sp, modifier = Modifier.weight(1f))
                for (pr in listOf("day" to "Day", "hour" to "Hour")) {
                    val k = pr.component1(); val lbl = pr.component2()
                    val active = usual == k
                    // Tapping the option that is already selected does nothing; otherwise
                    // setWorkersPayBy runs inside c.act.
                    Pick(lbl, active, "crew-usual-$k", onClick = { if (usual != k) c.act { setWorkersPayBy(c, listId, k) } })
                }
            }
            Spacer(Modifier.height(8.dp))
            // When a list currency is set, the subtitle shows the code, then CrewMath.curName and
            // CrewMath.moneySym of it, separated by dots.
            RowLink(icon = Icons.Outlined.Payments, title = "Currency for This List", sub = s(d.get("list_currency"))?.let { "$it · ${CrewMath.curName(it)} · ${CrewMath.moneySym(it)}" } ?: "Not Set · Owner's Default", testTag = "crew-listcur", onClick = onCur)
        }
    }
    // With no active workers, the message depends on archived ones: one archived gives "Everyone
    // is Archived.", none gives "No Crew Yet.".
    if (act.isEmpty()) item { Empty(if (arc.isNotEmpty()) "Everyone is Archived." else "No Crew Yet.") }
    // Keys are "w" plus the id, so id 7 gives the key "w7".
    items(act, key = { "w" + it["id"] }) { r ->
        val onOpenWorker = remember(r, onOpen) { { onOpen((r["id"] as? Number)?.toLong() ?: -1L) } }
        CrewWorkerCard(r, defCur, onOpenWorker)
    }
    if (arc.isNotEmpty()) {
        item {
            ArchivedWorkers(arc, canWrite, c, listId, onOpen, defCur)
        }
    }
}
