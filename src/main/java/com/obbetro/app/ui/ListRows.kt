package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.app.Sfx
import com.obbetro.shared.WhenParser
import com.obbetro.shared.idEq
import com.obbetro.shared.long_
import com.obbetro.shared.s
import com.obbetro.shared.truthy
import java.time.ZoneId
import java.util.TimeZone

/**
 * One item of a list. A counter item is drawn by [CounterRow]; any other item gets its tick
 * box, its text (numbered by [num] when > 0, struck through once done), its tag line from
 * [MainListRules.tags] and the plan row of [ItemOps.planRow]. Ticking plays the tick effect and goes
 * through [ItemOps.tickOr] when set (it ticks or refuses, and runs `after`, the effect, on a
 * tick), else [ItemOps.tick]. Tapping the text opens the item when
 * [canEdit]. While bulk select runs ([picked] not null) the box shows the selection and any tap
 * calls [onPick]. [fromDay] is the day a carried row came from, [sec] the row's section.
 * The drag grip and the swipe tray are the caller's, so [canOrder] changes nothing here.
 */
@Composable
fun ItemRow(
    i: Map<String, Any?>,
    list: Map<String, Any?>?,
    ops: ItemOps,
    fromDay: String? = null,
    arrowOn: Boolean = false,
    picked: Boolean? = null,
    onPick: (() -> Unit)? = null,
    num: Int = 0,
    canEdit: Boolean = true,
    canOrder: Boolean = false,
    canWrite: Boolean = true,
    chores: List<Map<String, Any?>> = emptyList(),
    sec: Map<String, Any?>? = null,
    today: String? = null,
    isShop: Boolean = false,
) {
    val p = LocalPalette.current
    val text = i["text"]?.toString() ?: ""
    val pin = ops.pinOf(i)
    if (i["counter"].truthy()) {
        val now = WhenParser.nowMs()
        val sub = CounterText.sub(long_(i["count"]) ?: 0L, long_(i["count_goal"]), s(i["count_at"]), ops.countWho(i),
            now, ZoneId.systemDefault(), WhenParser.h24)
        // A step other than +1 needs countBy; plain count only adds one.
        CounterRow(i, canWrite, sub, { d -> ops.countBy?.invoke(i, d) ?: if (d == 1) ops.count?.invoke(i) else Unit },
            ops.open?.let { o -> { o(i) } }, if (pin != null) p.accent2 else null)
        return
    }
    val ctx = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val fx = remember { TickFx() }
    val checked = i["checked"].truthy()
    val selecting = picked != null
    // Ticking on plays the tick effect with its sound; ticking off just un-ticks.
    fun tick(to: Boolean) {
        val after = {
            if (to) {
                fx.play(scope, Sfx.reduceMotion(ctx), burst = true)
                tickHaptic(view)
            }
        }
        val gate = ops.tickOr
        if (gate != null) gate(i, to, after)
        else { after(); if (to) TickAction(ops, i)() else ops.tick(i, false) }
    }
    val canTick = canWrite && !selecting && i["chore_status"] != "expired"
    val tags = MainListRules.tags(i, list, chores, sec, today, null, WhenParser.nowMs(), TimeZone.getDefault().id, fromDay)
    val waiting = MainListRules.waiting(i, true, WhenParser.nowMs())
    Column(Modifier.fillMaxWidth().alpha(if (waiting) 0.6f else 1f).testTag("item")) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp).tickPulse(fx, p.accent, p.ok).padding(end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(48.dp).clickable(enabled = selecting || canTick, onClickLabel = if (selecting) "Select" else if (checked) "Untick" else "Tick") {
                    if (selecting) onPick?.invoke() else tick(!checked)
                }.testTag(if (selecting) "pick" else "tick"),
                contentAlignment = Alignment.Center,
            ) {
                if (picked != null) SelBox(picked, text)
                else {
                    Box(
                        Modifier.size(26.dp).tickPop(fx).clip(Chamfer(5.dp))
                            .then(if (checked) Modifier.background(p.tick) else Modifier.border(2.dp, if (canTick) p.accent else p.muted, Chamfer(5.dp)))
                            .semantics { contentDescription = if (checked) "Done: $text" else "Not done: $text" },
                        contentAlignment = Alignment.Center,
                    ) {
                        if (checked) Text("✓", Modifier.tickDraw(fx), color = p.bg, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                    }
                    TickShards(fx, CONFETTI, Modifier.size(48.dp))
                }
            }
            val open = ops.open
            Column(
                Modifier.weight(1f).padding(vertical = 6.dp).then(
                    when {
                        selecting -> Modifier.clickable { onPick?.invoke() }
                        isShop && canTick -> Modifier.clickable { tick(!checked) }
                        canEdit && open != null -> Modifier.clickable(onClickLabel = "Open") { open(i) }
                        else -> Modifier
                    }
                ),
            ) {
                Text(
                    (if (num > 0) "$num. " else "") + text,
                    color = if (checked) p.muted else p.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                    textDecoration = if (checked) TextDecoration.LineThrough else null, lineHeight = 21.sp,
                )
                RowTags(tags)
                ops.planRow?.invoke(i)
            }
            // addedBy gives who to show for this row (see AddedByRules.who), or null to hide it.
            ops.addedBy?.invoke(i)?.let { AddedBy(it, i) }
            if (pin != null) Icon(Icons.Filled.PushPin, ops.pinLabel(i), Modifier.size(16.dp), tint = p.muted)
            if (arrowOn && canWrite && !selecting && !checked && i["chore_id"] == null) {
                IconButton({ TomorrowAction(ops, i)() }, Modifier.size(40.dp).testTag("nextday")) {
                    Icon(Icons.AutoMirrored.Filled.ArrowForward, "Next Day", Modifier.size(18.dp), tint = p.muted)
                }
            }
        }
    }
}

/**
 * A section's header, in the row the caller draws: its name (or the no-section name of the
 * list), pin mark, date and status (open steps left, done/total), and a chevron showing whether
 * it is folded; tapping it calls [onToggle]. A saved section with [ops] gets a ⋯ menu for its
 * actions; [all] is every row of the section, done ones included.
 */
@Composable
fun RowScope.SectionHeader(
    s: Map<String, Any?>?,
    all: List<Map<String, Any?>>,
    sections: List<Map<String, Any?>>,
    ops: SectionOps?,
    list: Map<String, Any?>,
    closed: Boolean,
    pin: Map<String, Any?>?,
    onToggle: () -> Unit,
) {
    val p = LocalPalette.current
    val name = s?.get("name")?.toString() ?: ListRules.noSecName(list)
    val (primary, meter) = ListRules.secStatus(all)
    val date = s?.get("date") as? String
    Row(
        Modifier.weight(1f).heightIn(min = 48.dp).clickable(onClickLabel = if (closed) "Open" else "Fold", onClick = onToggle),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f).padding(vertical = 6.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(name, color = p.text, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                if (pin != null) {
                    Spacer(Modifier.width(6.dp))
                    Icon(Icons.Filled.PushPin, "Pinned", Modifier.size(14.dp), tint = p.muted)
                }
            }
            Text(listOfNotNull(date?.let { MainListRules.fmtDay(it) }, primary, meter).joinToString(" · "),
                color = p.muted, fontSize = 12.sp, modifier = Modifier.testTag("secstatus"))
        }
        Icon(if (closed) Icons.Filled.ExpandMore else Icons.Filled.ExpandLess, null, Modifier.size(22.dp), tint = p.muted)
    }
    if (s == null || ops == null || (long_(s["id"]) ?: 0L) <= 0L || s["_pending"].truthy()) return
    var menu by remember { mutableStateOf(false) }
    IconButton({ menu = true }, Modifier.testTag("secmenu")) { Icon(Icons.Filled.MoreHoriz, "More for $name", tint = p.muted) }
    val at = sections.indexOfFirst { idEq(it["id"], s["id"]) }
    val done = all.count { it["checked"].truthy() }
    DropdownMenu(menu, { menu = false }, title = name) {
        val close = { menu = false }
        SecMenuItem("Rename", "sec-rename", close) { ops.rename(s) }
        ops.date?.let { f -> SecMenuItem("Set Date", "sec-date", close) { f(s) } }
        ops.pin?.let { f -> SecMenuItem(if (ops.pinned(s)) "Unpin" else "Pin", "sec-pin", close) { f(s) } }
        if (ops.moveSections) {
            if (at > 0) SecMenuItem("Move Up", "sec-up", close) { ops.move(s, -1) }
            if (at >= 0 && at < sections.size - 1) SecMenuItem("Move Down", "sec-down", close) { ops.move(s, 1) }
            ops.top?.let { f -> if (at > 0) SecMenuItem("Move to Top", "sec-top", close) { f(s) } }
        }
        ops.order?.let { f -> SecMenuItem("Sort Items", "sec-order", close) { f(s) } }
        if (done > 0) SecMenuItem("Clear $done Done", "sec-clear", close) { ops.clear(s) }
        SecMenuItem("Delete Section", "sec-delete", close) { ops.delete(s) }
    }
}

/** One entry of the section menu: closes the menu, then runs. */
@Composable
private fun SecMenuItem(label: String, tag: String, close: () -> Unit, run: () -> Unit) =
    DropdownMenuItem({ Text(label) }, { close(); run() }, Modifier.testTag(tag))
