/*
 * Renders the crew tab. If a worker is selected, it hands off to the worker detail screen.
 * Otherwise it stacks the events, equipment, net and share blocks above a lazy list of crew
 * members, split by their "active" flag. Choosing a card only writes an id into rt.selectedWorker,
 * which makes the tab show the detail screen on its next run, and the back action clears that id.
 * Managers also get an add-worker row and a Restore button on archived workers, which writes
 * through ctx.db and then calls ctx.wake().
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement.spacedBy
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Alignment.Companion.Top
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.long_
import com.obbetro.shared.s

@Composable
fun CrewTab(rt: Store.Runtime, ctx: Ctx, visible: Boolean) {
    // A selected worker takes over the whole tab, and the early return keeps the list below from
    // being composed at the same time.
    val w = rt.selectedWorker
    if (w != null) {
        WorkerDetailScreen(w, rt, ctx, visible, onBack = { rt.selectedWorker = null })
        return
    }
    // The !! throws if TT has no table for the current rt.lang.
    val t = TT[rt.lang]!!
    val d = D(rt)
    val role = rt.role
    Column(Modifier.padding(16.dp).fillMaxSize()) {
        Text(
            t.subTabsFor("crew").first(),
            color = Color.White, fontWeight = FontWeight.Bold,
            fontSize = 26.sp, letterSpacing = 1.sp,
        )
        Spacer(Modifier.height(8.dp))

        EventsBlock(rt, ctx, t)
        EquipmentBlock(d, ctx, role, t)
        NetBlock(rt, d, ctx, role, t)
        ShareBlock(rt, d, role, ctx)

        // A null crew counts as empty, so the list shows the empty-crew message.
        val crew = d.crew ?: listOf()
        // Active and archived use the same truthy test with opposite results, so each member
        // appears in exactly one of the two lists.
        val active = crew.filter { truthy(it["active"]) }
        val archived = crew.filter { !truthy(it["active"]) }
        val isMobile = rt.isMobile
        val isManager = role == "manager"
        val crewId = rt.crewId
        val cur = d.cur
        val onSelect: (Long) -> Unit = { id -> rt.selectedWorker = id }
        LazyColumn(Modifier.fillMaxSize()) {
            if (active.isEmpty()) {
                item { Text(t.txt_crew_empty, color = LocalPalette.current.muted) }
            } else {
                accentSubHeader(t.crew_active)
                item {
                    // Two columns are used only off mobile and only with at least two active
                    // workers, so a single worker never gets a half-empty row.
                    val wide = !isMobile && active.size >= 2
                    if (!wide) {
                        Column(Modifier.padding(bottom = 22.dp)) {
                            active.forEach { worker ->
                                key(worker["id"]) {
                                    AtDivider()
                                    WorkerCard(rt, worker, d, ctx) { id ->
                                        rt.selectedWorker = id
                                    }
                                }
                            }
                        }
                    } else {
                        // Rounding up puts any extra worker in the left column: with 5 active
                        // workers, half is 3, giving columns of 3 and 2; with 4, it gives 2 and 2.
                        val half = (active.size + 1) / 2
                        Row(
                            Modifier
                                .padding(bottom = 22.dp)
                                .testTag("crew-cols"),
                            verticalAlignment = Top,
                            horizontalArrangement = spacedBy(20.dp),
                        ) {
                            // Both sublists are views of active, and together they cover every
                            // index exactly once.
                            listOf(active.subList(0, half), active.subList(half, active.size)).forEach { col ->
                                Column(Modifier.weight(1f).testTag("crew-col")) {
                                    col.forEach { worker ->
                                        key(worker["id"]) {
                                            AtDivider()
                                            WorkerCard(rt, worker, d, ctx) { id ->
                                                rt.selectedWorker = id
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Only the "manager" role can add workers from this list.
            if (role == "manager") {
                item {
                    AddWorkerRow(d, rt, ctx, t)
                }
            }
            if (archived.isNotEmpty()) {
                item {
                    // The fold state lives inside this item, so it starts closed and is kept only
                    // while the item stays composed.
                    var open by remember { mutableStateOf(false) }
                    // Tapping the header toggles the archived list, and the label shows how many
                    // archived workers there are.
                    CrewFold("Archived Workers (${archived.size})", null, open, "crew-archived") { open = !open }
                    if (open) {
                        for (worker in archived) {
                            Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                                Box(Modifier.weight(1f)) {
                                    AtCard(
                                        Modifier.alpha(0.8f).testTag("crew-archworker"),
                                        onClick = {
                                            val id = long_(worker["id"])
                                            if (id != null) {
                                                onSelect(id)
                                            }
                                        },
                                    ) {
                                        Text(
                                            worker["name"].toString(),
                                            color = LocalPalette.current.text,
                                            fontWeight = FontWeight.Bold,
                                        )
                                        // Archived workers show their last day, or their rate if none is recorded.
                                        val sub = s(worker["last_day"])?.let { "Last Worked " + CrewMath.fmt(it) }
                                            ?: crewRateText(long_(worker["rate"]) ?: 0L, worker, cur)
                                        // When no last day is recorded, a missing rate is
                                        // formatted as 0L.
                                        Text(sub, color = LocalPalette.current.muted, fontSize = 13.sp)
                                    }
                                }
                                if (isManager) {
                                    Spacer(Modifier.width(8.dp))
                                    // The restore button appears only for managers, beside each
                                    // archived card.
                                    Pick("Restore", false, "crew-restore") {
                                        // ctx.act runs the suspending restore, which turns the
                                        // worker active again.
                                        ctx.act { restoreWorker(ctx, crewId, worker) }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The restore sets active=1 and clears last_day, moving the worker back into the active list. It
 * matches on both crew_id and id, so an id from another crew updates no row. When ctx.db is null,
 * nothing is written and wake is not called.
 */
private suspend fun restoreWorker(ctx: Ctx, crewId: Long, worker: Map<String, Any?>) {
    val db = ctx.db
    if (db != null) {
        db.exec(
            "UPDATE crew_members SET active=1, last_day=NULL WHERE crew_id=? AND id=?",
            listOf(crewId, long_(worker["id"])),
        )
        // The wake is sent only after the UPDATE has been issued.
        ctx.wake()
    }
}
