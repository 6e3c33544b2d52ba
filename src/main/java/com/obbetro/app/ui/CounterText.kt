package com.obbetro.app.ui

import com.obbetro.shared.a
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.long_

/** Pure counter helpers and the counter subtitle. */
object CounterText {

    /** "Counter" / "Counter · 54,000 of 100,000" + " · Last 9:40 AM · <who>".
     *  countAt is parsed as an Instant and labelled day-aware. Caller passes
     *  nowMs/zone/h24 so this is pure. Count via CounterRules.fmt. */
    fun sub(
        count: Long,
        goal: Long?,
        countAt: String?,
        who: String?,
        nowMs: Long,
        zone: ZoneId,
        h24: Boolean,
    ): String {
        // With no positive goal the count is left out and the subtitle is just "Counter".
        var s = if (goal != null && goal > 0) "Counter · ${CounterRules.fmt(count)} of ${CounterRules.fmt(goal)}" else "Counter"
        // An unparseable countAt drops the whole "Last" suffix, so who is shown only alongside a
        // valid time.
        countAt?.let { t ->
            runCatching { Instant.parse(t) }.getOrNull()?.let { at ->
                s += " · Last ${day(at, nowMs, zone, h24)}${if (who == null) "" else " · $who"}"
            }
        }
        return s
    }

    /** Day-aware last-add label — "9:40 AM" (today), "May 9, 4:05 PM" (other day). */
    fun day(at: Instant, nowMs: Long, zone: ZoneId, h24: Boolean): String {
        val z = at.atZone(zone)
        // Both instants use the same zone, so "today" means the caller's calendar day rather than
        // UTC's.
        val today = Instant.ofEpochMilli(nowMs).atZone(zone)
        // Locale.US keeps the AM/PM marker and month names fixed whatever the device locale.
        val time = z.format(DateTimeFormatter.ofPattern(if (h24) "HH:mm" else "h:mm a", Locale.US))
        // The other-day form has no year, so a date from a past year reads like one from this
        // year.
        return if (z.toLocalDate() == today.toLocalDate()) time
        else "${z.format(DateTimeFormatter.ofPattern("MMM d", Locale.US))}, $time"
    }

    /** Goal-met predicate — count >= goal (goal > 0). */
    fun met(count: Long, goal: Long?): Boolean =
        goal != null && goal > 0 && count >= goal

    /** The parsed `count_quick` array filtered to [CounterRules.STEPS].
     *  Absent or non-array → []. Order preserved. */
    fun quick(i: Json): List<Int> =
        (a(i["count_quick"])?.mapNotNull { (it as? Number)?.toInt() } ?: emptyList())
            .filter { it in CounterRules.STEPS }

    /** Row-tap message. Signed: "+N"/"-N" then "→ $now". */
    fun tapMsg(text: String, did: Long, now: Long): String =
        "$text: ${if (did > 0) "+" else ""}$did → ${CounterRules.fmt(now)}"
}

/** One counter item: a +1 button, its text, sub line and goal bar, quick-add chips,
 * a take-back button and the current count. */
@Composable
fun CounterRow(i: Map<String, Any?>, canWrite: Boolean, sub: String, onTap: (Int) -> Unit, onOpen: (() -> Unit)?, pinColor: Color?) {
    val p = LocalPalette.current
    val text = i["text"].toString()
    // A missing or unreadable count shows as 0.
    val n = long_(i["count"]) ?: 0L
    // A goal of zero or less counts as no goal.
    val goal = long_(i["count_goal"])?.takeIf { it > 0L }
    val met = CounterText.met(n, goal)
    Row(
        Modifier.fillMaxWidth().testTag("item")
            .drawBehind { drawRect(pinColor ?: p.accent, size = Size(3.dp.toPx(), size.height)) }
            .padding(start = 6.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(48.dp)
                .clickable(enabled = canWrite, onClickLabel = "Count") { onTap(1) }
                .testTag("count")
                .semantics { contentDescription = "Count $text (now ${CounterRules.fmt(n)})" }
                .alpha(if (canWrite) 1f else 0.5f),
            contentAlignment = Alignment.Center,
        ) {
            Box(Modifier.size(34.dp).clip(Chamfer(5.dp)).border(2.5.dp, p.accent, Chamfer(5.dp)).drawBehind {
                val stroke = 3.dp.toPx()
                // Arm length is 7/34 of the box width, so the 34dp box gets a plus sign reaching
                // 7dp each way from the centre (14dp across), and it scales if the box size
                // changes.
                val mm = size.width * 7f / 34f
                drawLine(p.accent, Offset(center.x, center.y - mm), Offset(center.x, center.y + mm), stroke, StrokeCap.Square)
                drawLine(p.accent, Offset(center.x - mm, center.y), Offset(center.x + mm, center.y), stroke, StrokeCap.Square)
            })
        }
        Spacer(Modifier.width(8.dp))
        Column(
            Modifier.weight(1f).padding(vertical = 8.dp).then(
                if (onOpen != null) Modifier.combinedClickable(onClickLabel = "Open counter $text", onLongClick = onOpen, onClick = onOpen)
                else Modifier
            )
        ) {
            Text(text, color = p.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp)
            // The sub line turns accent-coloured and bold once CounterText.met reports the goal as
            // reached.
            Text(sub, color = if (met) p.accent else p.muted, fontSize = 13.sp, fontWeight = if (met) FontWeight.Bold else FontWeight.Normal, modifier = Modifier.testTag("csub"))
            if (goal != null) {
                Box(Modifier.padding(top = 5.dp).widthIn(max = 260.dp).fillMaxWidth().height(4.dp).background(p.line).testTag("cgoal")) {
                    Box(
                        Modifier.fillMaxHeight().fillMaxWidth((n.toFloat() / goal).coerceIn(0f, 1f))
                            .background(Brush.horizontalGradient(listOf(p.accent, p.accent2)))
                    )
                }
            }
            val quick = CounterText.quick(i)
            // Quick-add chips are hidden entirely without write access, while the +1 button stays
            // visible at half opacity.
            if (canWrite && quick.isNotEmpty()) {
                Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (q in quick) {
                        Box(
                            Modifier.heightIn(min = 34.dp).clip(Chamfer6).border(1.dp, p.accent, Chamfer6)
                                .clickable { onTap(q) }
                                .padding(horizontal = 10.dp)
                                .semantics { contentDescription = "Add $q to $text" }
                                .testTag("cplus"),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("+$q", color = p.accent, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
                        }
                    }
                }
            }
        }
        if (canWrite) {
            Box(
                Modifier.size(36.dp).clip(Chamfer6).border(1.dp, p.line, Chamfer6)
                    .clickable(enabled = n > 0L) { onTap(-1) }
                    .alpha(if (n > 0L) 1f else 0.35f)
                    .semantics { contentDescription = "Take one back from $text" }
                    .testTag("cminus"),
                contentAlignment = Alignment.Center,
            ) {
                Text("−", color = p.muted, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.width(8.dp))
        Box(
            Modifier.widthIn(min = 54.dp).height(40.dp).clip(Chamfer6).background(p.bg2).padding(horizontal = 10.dp).testTag("cnum")
                .semantics { contentDescription = "$text count" },
            contentAlignment = Alignment.Center,
        ) {
            Text(CounterRules.fmt(n), color = p.accent, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        }
    }
}
