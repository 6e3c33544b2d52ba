/*
 * Renders the planner's grouping widgets: section headings, the collapsible Snoozed box, and the
 * dialog that moves an item to another section. SnoozedBox keeps its expanded flag in
 * PlannerGroupRules.snzOpen, one entry per list. Because that map is Compose state, a toggle
 * recomposes the box, and the flag survives the box leaving and re-entering composition. The box
 * and the dialog only report choices through callbacks (onWake, onChange, onPick); the caller
 * applies them.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.outlined.Snooze
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.idEq
import com.obbetro.shared.long_
import com.obbetro.shared.s
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Muted, uppercased, letter-spaced heading; the caller supplies the test tag.
 */
@Composable
fun SectionHeading(text: String, tag: String) =
    Text(
        text.uppercase(),
        Modifier.padding(top = 2.dp, bottom = 8.dp).testTag(tag),
        color = LocalPalette.current.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.8.sp,
    )

@Composable
fun SnoozedBox(
    listId: String,
    rows: List<Map<String, Any?>>,
    shared: Boolean,
    canWrite: Boolean,
    onWake: ((Map<String, Any?>) -> Unit)?,
    onChange: ((Map<String, Any?>) -> Unit)?,
) {
    val p = LocalPalette.current
    // Keying by list id gives each list its own expanded flag; a key that is missing reads as
    // collapsed.
    val snzKey = "atk-snz-$listId"
    val open = PlannerGroupRules.snzOpen[snzKey] == true
    // Read once per composition so every row's tag uses the same moment; the labels only refresh
    // when the box recomposes.
    val now = LocalDateTime.now()
    Column(Modifier.padding(top = 2.dp).testTag("snoozedbox")) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 44.dp).clip(chamfer6).background(p.card)
                .border(1.dp, p.line, chamfer6)
                .clickable(onClickLabel = if (open) "Collapse Snoozed" else "Expand Snoozed") {
                    // Writing to the state map triggers recomposition, which flips the chevron,
                    // the click label and the row list.
                    PlannerGroupRules.snzOpen[snzKey] = !open
                }
                .padding(horizontal = 14.dp, vertical = 12.dp).testTag("snoozedhead"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(if (open) Icons.Filled.ExpandMore else Icons.Filled.ChevronRight, null,
                Modifier.size(18.dp), tint = p.muted)
            Spacer(Modifier.width(4.dp))
            Icon(Icons.Outlined.Snooze, null, Modifier.size(14.dp), tint = p.muted)
            // The count stays visible while collapsed, so the header tells how many rows are
            // hidden.
            Text(" SNOOZED (${rows.size})", color = p.muted,
                fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.9.sp)
        }
        if (open) {
            rows.forEach { it ->
                Spacer(Modifier.height(if (it === rows.first()) 10.dp else 4.dp))
                Column(
                    Modifier.fillMaxWidth().clip(chamfer7).background(p.card)
                        .padding(horizontal = 12.dp, vertical = 10.dp).testTag("snzitem")
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(Modifier.size(26.dp), contentAlignment = Alignment.Center) {
                            Icon(Icons.Outlined.Snooze, null, Modifier.size(18.dp), tint = p.muted)
                        }
                        Column(Modifier.weight(1f)) {
                            Text("${it["text"]}", color = p.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                            // On shared lists with a known snoozer this reads "Snoozed by <name>
                            // Until <when>"; otherwise it reads "Back <when>".
                            val snz = PlannerGroupRules.snoozeTag(it, shared, now)
                            RowTags(listOf(RowTag(snz, "snz")))
                        }
                    }
                    if (canWrite) {
                        // A missing id maps to 0, which hides the buttons. The buttons also need
                        // both callbacks, so a read-only caller can pass null for them.
                        val id = long_(it["id"]) ?: 0L
                        if (id > 0 && onWake != null && onChange != null) {
                            Row(
                                Modifier.fillMaxWidth().padding(top = 8.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                RowBtn("Wake Now", modifier = Modifier.weight(1f), tag = "snzwake") { onWake(it) }
                                RowBtn("Change Time", modifier = Modifier.weight(1f), tag = "snzchange") { onChange(it) }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Dialog that lists every section except the item's current one, then "No Section". The picked id,
 * or null, goes to onPick. Cancel only dismisses.
 */
@Composable
fun SortedMove(item: Map<String, Any?>, sections: List<Map<String, Any?>>, onDismiss: () -> Unit, onPick: (Long?) -> Unit) {
    val p = LocalPalette.current
    // idEq is used so that ids stored as different types can still match the current section.
    val others = sections.filter { !idEq(it["id"], item["section_id"]) }
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("sortmove"),
        title = { Text("Move \"${item["text"]}\" to…", ) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                others.forEach { section ->
                    val d = s(section["date"])?.let {
                        // Only the first 10 characters (a yyyy-MM-dd date) are parsed and shown
                        // like "Thu, Sep 20". A parse failure just drops the date suffix.
                        runCatching {
                            LocalDate.parse(it.take(10))
                                .format(DateTimeFormatter.ofPattern("EEE, MMM d", UsDate.LOCALE))
                        }.getOrNull()
                    }
                    // The label is "name · date" when a date parsed, else the name alone.
                    RowBtn("${section["name"]}${if (d == null) "" else " · $d"}", modifier = Modifier.fillMaxWidth()) {
                        onPick(long_(section["id"]))
                    }
                }
                // Passing null asks the caller to clear the item's section.
                RowBtn("No Section", modifier = Modifier.fillMaxWidth(), tag = "sortmove-none") { onPick(null) }
            }
        },
        confirmButton = { DlgBtn(onDismiss) { Text("Cancel", color = p.text) } },
    )
}
