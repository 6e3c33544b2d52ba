package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obbetro.shared.idEq
import com.obbetro.shared.o
import com.obbetro.shared.s

import java.util.Locale

@Composable
fun R2BUpcomingPanel(
    rows: List<Map<String, Any?>>,
    list: Map<String, Any?>?,
    canWrite: Boolean,
    whoName: (Any) -> String,
    me: Long?,
    onEarly: (Map<String, Any?>) -> Unit,
    onNotDue: (Map<String, Any?>) -> Unit,
    onOpen: (Map<String, Any?>) -> Unit,
) {
    // An empty list renders nothing at all, including the heading.
    if (rows.isEmpty()) return
    val p = LocalPalette.current
    // earlyWord comes from the list name, which is null when there is no list.
    val earlyWord = ChoreRules.earlyWord(list?.get("name")?.toString())
    Column(Modifier.fillMaxWidth().testTag("upcoming"), verticalArrangement = Arrangement.Top) {
        Text(
            "Repeating \u00b7 Next up",
            modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
            color = p.text,
            fontSize = 20.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        for (r in rows) {
            val canEarly = R2BUpcoming.canEarly(r, canWrite, list)
            // Present only when the row was already done early and can be undone
            val early = if (canEarly) o(r["early"]) else null
            val title = r["title"].toString()
            Row(
                Modifier.fillMaxWidth().alpha(0.8f).testTag("upcoming-row"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tapping routes to onEarly whenever canEarly holds, so onEarly handles both
                // marking done early and undoing it, because early is only set when canEarly is
                // true. Otherwise tapping only reports that the row is not due.
                Box(
                    Modifier.size(48.dp)
                        .clickable { if (canEarly) onEarly(r) else onNotDue(r) }
                        .semantics {
                            // The undo case is checked first because early can be non-null only
                            // when canEarly is also true.
                            contentDescription = if (early != null) {
                                "Undo ${earlyWord.lowercase(Locale.ROOT)}: $title"
                            } else if (canEarly) {
                                "$earlyWord early: $title (due ${G04.fmtDay(s(r["next_date"]))})"
                            } else {
                                "$title is not due today"
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    if (early != null) {
                        Box(
                            Modifier.size(34.dp).clip(Chamfer(5.dp)).background(p.tick),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(Icons.Filled.Check, null, Modifier.size(22.dp), tint = p.ink)
                        }
                    } else {
                        Box(
                            Modifier.size(34.dp).alpha(0.5f).drawBehind {
                                drawRect(
                                    p.muted,
                                    style = Stroke(
                                        width = 2.dp.toPx(),
                                        pathEffect = PathEffect.dashPathEffect(
                                            floatArrayOf(5.dp.toPx(), 4.dp.toPx()),
                                        ),
                                    ),
                                )
                            }
                        )
                    }
                }
                Spacer(Modifier.width(8.dp))
                Column(
                    Modifier.weight(1f).padding(vertical = 8.dp).then(
                        if (canWrite) {
                            // Both tap and long press open the row. The label gives accessibility
                            // services an action name.
                            Modifier.combinedClickable(
                                onClickLabel = "Edit $title",
                                onLongClick = { onOpen(r) },
                            ) { onOpen(r) }
                        } else {
                            // Read-only users get an inert text column with no click handling.
                            Modifier
                        }
                    ),
                ) {
                    Text(
                        title,
                        color = p.text,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 17.sp,
                        lineHeight = 22.sp,
                    )
                    RowTags(buildList {
                        if (early != null) {
                            // The actor is named only when it is someone other than me. For the
                            // user's own action paidTag receives null.
                            val by = early["by"]?.takeUnless { idEq(it, me) }?.let { whoName(it) }
                            add(RowTag(R2BUpcoming.paidTag(earlyWord, early, by), "ok"))
                        }
                        add(
                            RowTag(
                                "\u27f3 Repeats " + RepeatRules.text(o(r["recurrence"]), s(r["time_of_day"])),
                                "rep",
                            )
                        )
                        // The "next" tag is added only when next_date is present.
                        s(r["next_date"])?.let { add(RowTag("next " + G04.fmtDay(it))) }
                    })
                }
                if (canWrite) {
                    // The overflow target appears only for users who can write.
                    Box(
                        Modifier.width(44.dp).height(48.dp)
                            .clickable { onOpen(r) }
                            .semantics { contentDescription = "More for $title" },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("\u22ef", color = p.muted, fontSize = 22.sp)
                    }
                }
            }
        }
    }
}
