/*
 * Shows who added a list item as a small outlined initial, which opens a details dialog when
 * tapped. The outline is a circle when Design.loop is on, otherwise ByShape. Its colour is the
 * person's color shaded for the palette's light or dark mode. It falls back to the muted colour
 * for a hidden person, a missing colour, or one that fails to convert. The only state is the open
 * flag, remembered across recompositions.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obbetro.shared.J
import com.obbetro.shared.s
import com.obbetro.shared.truthy

/**
 * Outline on a 26 by 24 grid, scaled to the real size: inset one unit on every side, with the
 * top-right corner cut off. At 26 by 24 dp, s and t are both 1, so the path runs from x 1 to 25
 * and y 1 to 23, with a 6 by 6 cut.
 */
private val ByShape = GenericShape { size, _ ->
    val s = size.width / 26f; val t = size.height / 24f
    moveTo(1f * s, 1f * t)
    lineTo(19f * s, 1f * t)
    lineTo(25f * s, 7f * t)
    lineTo(25f * s, 23f * t)
    lineTo(1f * s, 23f * t)
    close()
}

/** Small avatar showing who added an item; tap opens a dialog with the name and when it was added. */
@Composable
fun AddedBy(who: Map<String, Any?>, item: Map<String, Any?>) {
    val p = LocalPalette.current
    var open by remember { mutableStateOf(false) }
    val hidden = truthy(who["hidden"])
    // runCatching makes a colour that the shade or hex step cannot handle fall back to muted,
    // instead of failing the whole badge.
    val tint: Color = if (hidden) p.muted else s(who["color"])
        ?.let { runCatching { hex(PeopleColors.shade(it, !p.dark)) }.getOrNull() } ?: p.muted
    // The dialog prefers the full name, but the badge initial below uses only who["name"], so the
    // two can come from different fields.
    val name = (who["full"]?.toString() ?: who["name"]?.toString() ?: "Someone")
    // The 44 dp box is the tap target; the visible badge inside it is only 26 dp wide.
    Box(
        Modifier
            .size(44.dp)
            .clickable { open = true }
            .semantics { contentDescription = "Added by $name" }
            .testTag("addedby"),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier
                .then(if (Design.loop.value) Modifier.size(26.dp) else Modifier.size(26.dp, 24.dp)) // loop: 26 circle, otherwise 26×24
                .border(1.5.dp, tint, if (Design.loop.value) LoopShapes.circle else ByShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                AddedByRules.initial(who["name"]?.toString()), // initial of whoever added the item
                color = tint, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold,
            )
        }
    }
    if (open) {
        // An empty result from addedWhen drops the "Added this" line instead of showing it blank.
        val when_ = AddedByRules.addedWhen(s(item["created_at"]))
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = { DlgBtn(onClick = { open = false }) { Text("Close") } },
            title = { Text("By") },
            text = {
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The avatar is given a map with MiniAvatar's keys. It keeps the same
                    // "Someone" fallback and passes a null colour for a hidden person, as the
                    // badge above does.
                    MiniAvatar(J.obj("display_name" to (who["name"] ?: "Someone"), "color" to if (truthy(who["hidden"])) null else who["color"]))
                    Column(verticalArrangement = Arrangement.Top) {
                        Text(name, color = p.text, fontWeight = FontWeight.Bold, modifier = Modifier.testTag("by-name"))
                        if (when_.isNotEmpty()) Text("Added this $when_", color = p.muted, fontSize = 13.sp, modifier = Modifier.testTag("by-when"))
                    }
                }
            },
        )
    }
}
