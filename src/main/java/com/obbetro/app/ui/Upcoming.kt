/*
 * Handles repeating chores that have no instance shown on the list. Upcoming selects them and
 * builds their text and data, and UpcomingPanel draws them as a dimmed section. Each row's left
 * box calls onEarly when marking early is allowed and onNotDue otherwise. The title and the ⋯
 * button call onOpen, but only when canWrite is true. An "early" map on the chore, read only when
 * canEarly holds, switches the box to a ticked state and adds a paid tag. standIn and chorePatch
 * translate between the item shape (text, steps as objects) and the chore shape (title, steps as
 * strings).
 */
package com.obbetro.app.ui

import com.obbetro.shared.J
import com.obbetro.shared.a
import com.obbetro.shared.idEq
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy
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
import java.util.Locale

/** Upcoming ("next up") repeating chores not yet live. */
object Upcoming {
    /**
     * The panel's heading shows these same words.
     */
    const val HEAD = "Repeating · Next up"

    /** Active chores with no shown instance. */
    fun upcoming(chores: List<Json>, shown: List<Json>): List<Json> =
        chores.filter { c -> truthy(c["active"]) && shown.none { idEq(it["chore_id"], c["id"]) } }

    /** Done-it-early gate: writable, not an owner-child list, and the chore allows it. */
    fun canEarly(c: Json, canWrite: Boolean, list: Json?): Boolean =
        canWrite && !Reorder.ownerChild(list) && ChoreRules.canDoneEarly(c)

    /** "Not due yet." plus the next date when known. */
    fun notDueYet(c: Json): String {
        // Without a next_date the message stops at the short form.
        val d = s(c["next_date"])
        return if (d != null) "Not due yet. It comes back on ${ReminderPickers.fmtDay(d)}." else "Not due yet."
    }

    /** Paid-early tag: "<word> · May 9 · <who>". */
    fun paidTag(word: String, early: Json, who: String?): String {
        // The early record's date goes through RepeatRules.shortDay. The who part is dropped when
        // null, for example "Paid · May 9".
        val day = RepeatRules.shortDay(early["date"].toString())
        return "$word · $day${if (who == null) "" else " · $who"}"
    }

    /** The non-persisted stand-in card before the real instance exists. */
    fun standIn(c: Json, listId: Any?): Json = J.obj(
        "id" to 0L,
        "text" to c["title"],
        "chore_id" to c["id"],
        "list_id" to listId,
        "section_id" to c["section_id"],
        "note" to c["note"],
        "estimate_min" to c["estimate_min"],
        "steps" to ((a(c["steps"])?.map { J.obj("text" to it, "done" to false)
        }?.toMutableList()) ?: mutableListOf()),
    )

    /** The subset of a merged edit that routes to the chore row; steps become plain text. */
    fun chorePatch(b: Json): Json = J.obj().apply {
        // The item's text maps back to the chore's title field.
        if (b.containsKey("text")) put("title", b["text"])
        // Keys are copied only when present, so an edit touching just the note yields {note}
        // alone. A key present with a null value is still copied.
        for (k in listOf("repeat", "section_id", "note", "estimate_min")) if (b.containsKey(k)) put(k, b[k])
        if (b.containsKey("steps"))
            // Each step object becomes its text and any other value its string, while null entries
            // are dropped. For example, [{text: Soak}, Rinse] becomes [Soak, Rinse]; a missing
            // steps array becomes an empty list.
            put("steps", (a(b["steps"]) ?: emptyList<Any?>()).mapNotNull {
                o(it)?.get("text") ?: it?.toString()
            }.toMutableList())
    }
}

@Composable
fun UpcomingPanel(
    rows: List<Map<String, Any?>>,
    list: Map<String, Any?>?,
    canWrite: Boolean,
    whoName: (Any) -> String,
    me: Long?,
    onEarly: (Map<String, Any?>) -> Unit,
    onNotDue: (Map<String, Any?>) -> Unit,
    onOpen: (Map<String, Any?>) -> Unit,
) {
    // With no rows, nothing renders, not even the heading.
    if (rows.isEmpty()) return
    val p = LocalPalette.current
    // One word, derived from the list name, feeds the spoken labels and the paid tag.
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
            // Checked per row, because whether a chore can be done early depends on the chore
            // itself.
            val canEarly = Upcoming.canEarly(r, canWrite, list)
            // Present only when the row was already done early and can be undone
            val early = if (canEarly) o(r["early"]) else null
            val title = r["title"].toString()
            // The 0.8 alpha dims the whole row to set upcoming chores apart from live ones.
            Row(
                Modifier.fillMaxWidth().alpha(0.8f).testTag("upcoming-row"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 48dp touch target. Its tap goes to onEarly when marking early is allowed,
                // otherwise to onNotDue.
                Box(
                    Modifier.size(48.dp)
                        .clickable { if (canEarly) onEarly(r) else onNotDue(r) }
                        .semantics {
                            // The checks run in order: undo when an early mark exists, then the
                            // offer to mark early with the due day, else not due today.
                            contentDescription = if (early != null) {
                                "Undo ${earlyWord.lowercase(Locale.ROOT)}: $title"
                            } else if (canEarly) {
                                "$earlyWord early: $title (due ${ReminderPickers.fmtDay(s(r["next_date"]))})"
                            } else {
                                "$title is not due today"
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The ticked square shows for an existing early mark; otherwise a dashed empty
                    // box shows.
                    if (early != null) {
                        Box(
                            Modifier.size(34.dp).clip(Chamfer(5.dp)).background(p.tick),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(Icons.Filled.Check, null, Modifier.size(22.dp), tint = p.ink)
                        }
                    } else {
                        // A 2dp dashed outline (5dp dashes, 4dp gaps) at half alpha, on top of the
                        // row's 0.8.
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
                            // Both tap and long press open the chore; onClickLabel gives
                            // accessibility an "Edit" action name.
                            Modifier.combinedClickable(
                                onClickLabel = "Edit $title",
                                onLongClick = { onOpen(r) },
                            ) { onOpen(r) }
                        } else {
                            // Without write access the title column is not clickable.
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
                    // Tags appear in this order: the paid tag when an early mark exists, then the
                    // repeat rule, then the next date.
                    RowTags(buildList {
                        if (early != null) {
                            // The name is left off when the early mark was made by the current
                            // user (me).
                            val by = early["by"]?.takeUnless { idEq(it, me) }?.let { whoName(it) }
                            add(RowTag(Upcoming.paidTag(earlyWord, early, by), "ok"))
                        }
                        // The repeat tag combines the recurrence and the time of day, with the
                        // "rep" style.
                        add(
                            RowTag(
                                "\u27f3 Repeats " + RepeatRules.text(o(r["recurrence"]), s(r["time_of_day"])),
                                "rep",
                            )
                        )
                        // The next-date tag is added only when next_date is present.
                        s(r["next_date"])?.let { add(RowTag("next " + ReminderPickers.fmtDay(it))) }
                    })
                }
                // The ⋯ button is a second route to onOpen, shown only with write access.
                if (canWrite) {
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
