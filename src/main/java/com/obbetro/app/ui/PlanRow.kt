/*
 * Draws the "who's in" strip under a list item, with one chip for each slot from PlanRules.slots
 * and an optional open-spot tag. PlanSlotRules decides whether the strip shows and what the tags
 * say. Accept and claim taps only call `post` with an item endpoint and a confirmation text; this
 * code changes no state itself. PlanBtn is the shared button style for those two actions.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.long
import com.obbetro.shared.s
import com.obbetro.shared.truthy

/** "Who's in" line under an item row (testTag planrow): one chip per slot,
 * pending ones get a dashed outline and a waiting tag; an open spot can be
 * claimed. The show/label gates live in PlanSlotRules. */
@Composable
fun PlanRow(
    i: Map<String, Any?>,
    list: Map<String, Any?>?,
    people: List<Map<String, Any?>>,
    me: Long?,
    canWrite: Boolean,
    post: (String, String) -> Unit,
) {
    // Hidden for items that are pending, checked or have a rota; otherwise it shows when the list
    // has plan on or the item already has slots.
    if (!PlanSlotRules.show(i, list)) return
    val p = LocalPalette.current
    // The id is needed to build the accept and claim URLs, so an item without one draws nothing.
    val id = long(i["id"]) ?: return
    val hl = Color(0xFFFFE27A)
    val onHl = Color(0xFF2A2100)
    val slots = PlanRules.slots(i)
    // Open spots are only advertised when the list itself has plan on. For example, need 3 with 1
    // slot gives "2 open spots", and need 1 with no slots gives "Nobody yet".
    val openSpot = if (truthy(list?.get("plan"))) PlanSlotRules.openTag(i) else null

    FlowRow(
        modifier = Modifier.padding(top = 6.dp).then(
            // a 3dp bar along the row's left edge marks a row with an open spot
            if (openSpot != null) Modifier.drawBehind {
                // The bar is drawn at x = 0 at full row height; the 9dp start padding after
                // drawBehind keeps the chips clear of it.
                drawRect(color = Color(0xFFE8B400), size = Size(3.dp.toPx(), size.height))
            }.padding(start = 9.dp) else Modifier
        ).testTag("planrow"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        for (member in slots) {
            val uid = long(member["user_id"])
            val isMe = uid == me
            val pending = member["state"] == "pending"
            val person = people.firstOrNull { long(it["id"]) == uid }
            // An unknown user still gets a chip, labelled "Someone".
            val name = person?.get("display_name")?.toString() ?: "Someone"
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.then(
                    if (pending) Modifier.dashedOutline(p.line) else Modifier.border(1.dp, p.line)
                ).padding(start = 2.dp, top = 2.dp, end = 8.dp, bottom = 2.dp).testTag("who"),
            ) {
                // An unparseable colour string falls back to the muted palette colour instead of
                // throwing.
                val color = s(person?.get("color"))?.let { runCatching { hex(it) }.getOrNull() } ?: p.muted
                Box(Modifier.size(22.dp).clip(Design.circle(RectangleShape)).background(color), contentAlignment = Alignment.Center) {
                    Text(name.take(1).uppercase(), color = Color(0xFF0A0F2C), fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
                }
                // The note is appended as " · note" only when it is not blank.
                Text(name + (s(member["note"])?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""), color = p.text, fontSize = 13.sp)
                if (pending) {
                    // Shows "Waiting for you" on the user's own slot; with no known name it reads
                    // "Waiting for them", even though the chip says "Someone".
                    Text(PlanSlotRules.waiting(isMe, person?.get("display_name")?.toString()),
                        color = onHl, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.background(hl).padding(horizontal = 6.dp, vertical = 1.dp))
                }
            }
            // Only the invited user sees Accept, and only on their own pending slot.
            if (isMe && pending) {
                PlanBtn("Accept", "plan-row-accept") { post("/api/items/$id/accept", "Accepted") }
            }
        }
        if (openSpot != null) {
            Text(openSpot, color = onHl, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.background(hl).padding(horizontal = 6.dp, vertical = 1.dp).testTag("openspot"))
            // Claiming is offered only to a user who can write and holds no slot on the item,
            // pending or confirmed.
            if (canWrite && slots.none { long(it["user_id"]) == me }) {
                PlanBtn("I've Got it", "plan-row-claim") { post("/api/items/$id/claim", "You've got it") }
            }
        }
    }
}

@Composable
private fun PlanBtn(label: String, tag: String, onClick: () -> Unit) {
    val p = LocalPalette.current
    Text(label,
        modifier = Modifier.clip(Chamfer6).background(p.accent).clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 4.dp).testTag(tag),
        color = p.onAccent, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
}
