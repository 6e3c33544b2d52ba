/*
 * Adds one lazy-list item for a crew job: a caption row showing either the closing time or a
 * progress summary, then, when extending is allowed and progress exists, a row of buttons that
 * each run a patch through ctx.act adding a fixed number of days.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obbetro.shared.long
import com.obbetro.shared.o
import com.obbetro.shared.s

// One crew job entry: its closed or progress caption, and the extend
// controls shown while the job has progress.
internal fun LazyListScope.crewJobItem(
    job: Map<String, Any?>,
    closed: Boolean,
    canExtend: Boolean,
    pal: Palette,
    ctx: Ctx,
    crewId: Long,
    jobId: Long,
) {
    item {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (closed) {
                // With no closed_at the caption is just "Closed"; otherwise the formatted time
                // follows after a space.
                val left = s(job["closed_at"])?.let { " " + CrewMath.fmt(it) } ?: ""
                Caps("Closed$left", color = pal.ok)
            } else if (o(job["progress"]) != null) {
                val prog = CrewMath.progShort(job)
                // A missing over value becomes -1, so the warn colour appears only when over is
                // present and at least zero; over = 0 already gives warn.
                val over = long(o(job["progress"])?.get("over")) ?: -1L
                Caps(prog, color = if (over >= 0) pal.warn else pal.accent)
            }
        }
        if (canExtend && o(job["progress"]) != null) {
            Row(
                Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Caps("Extend")
                // Each option's click lambda is remembered per ctx, crewId, jobId and day count,
                // so it is rebuilt only when one of those changes.
                listOf(1 to "+1 Day", 3 to "+3 Days", 7 to "+1 Week").forEach { (days, label) ->
                    val extend = remember(ctx, crewId, jobId, days) {
                        { ctx.act { CrewJobPagePatch(ctx, crewId, jobId, days)() } }
                    }
                    // The buttons are never shown as selected.
                    Pick(label, false, "crew-extend-$days", onClick = { extend() })
                }
            }
        }
    }
}
