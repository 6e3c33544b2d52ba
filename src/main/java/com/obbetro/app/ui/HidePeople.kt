/*
 * Renders a collapsible card listing the people the user has hidden, each with an Unhide button.
 * Its expanded state is seeded once from the shared HidePeopleNav.open flag, and that flag is
 * cleared right after. Tapping Unhide sends a PUT through c.act and then shows a toast built from
 * the person's name.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obbetro.shared.J
import com.obbetro.shared.long
import com.obbetro.shared.s

/**
 * The "Hidden people" card. Calls GET /api/people/hidden (every person you
 * have hidden). "Unhide" PUTs /api/people/{id}/hidden with
 * { "hidden": false }. Pure rules in `HidePeopleRules`.
 */
@Composable
fun HiddenPeopleCard(c: Ctx) {
    val p = LocalPalette.current
    // Only the first component of the load result is used, and it can be null, hence the safe call
    // below.
    val (hidden) = c.load("people-hidden", "/api/people/hidden")
    val people = jobjs(hidden?.get("people"))
    // remember reads the shared flag on first composition, before the LaunchedEffect below sets it
    // to false. After that, taps toggle only this local state.
    var open by remember { mutableStateOf(HidePeopleNav.open.value) }
    // A pending request to open the card is used once, then cleared.
    LaunchedEffect(Unit) { HidePeopleNav.open.value = false }

    // Nothing hidden: the card renders nothing at all.
    if (people.isEmpty()) return

    Column(Modifier.fillMaxWidth().testTag("hiddenpeople")) {
        TextButton(onClick = { open = !open }, modifier = Modifier.testTag("hiddenpeople-head")) {
            // The arrow shows the open state. The header text comes from HidePeopleRules using the
            // count, for example 3 for three entries.
            Text(
                (if (open) "▼ " else "▶ ") + HidePeopleRules.header(people.size),
                color = p.text, fontWeight = FontWeight.Bold, fontSize = 14.sp,
            )
        }
        if (open) {
            Text("They don't show when you share a list. They stay on lists they're already on.",
                color = p.muted, fontSize = 13.sp)
            for (m in people) {
                // A null id becomes 0, so that row's test tags and PUT path use 0.
                val pid = long(m["id"]) ?: 0L
                // The same fallback name feeds the unhide toast.
                val name = s(m["display_name"]) ?: "Someone"
                Row(Modifier.fillMaxWidth().testTag("hp-row-$pid"),
                    verticalAlignment = Alignment.CenterVertically) {
                    MiniAvatar(m)
                    Spacer(Modifier.width(8.dp))
                    // weight(1f) takes the remaining row width, which pushes the Unhide button to
                    // the end.
                    Text(name, color = p.text, fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f))
                    TextButton(onClick = {
                        c.act {
                            c.w("PUT", "/api/people/$pid/hidden",
                                J.obj("hidden" to false))
                            // The toast follows the PUT inside the same c.act block.
                            c.note(HidePeopleRules.unhideToast(name))
                        }
                    }, modifier = Modifier.testTag("hp-unhide-$pid")) {
                        Text("Unhide", color = p.accent, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
