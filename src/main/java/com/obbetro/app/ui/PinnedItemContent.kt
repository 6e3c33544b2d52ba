/*
 * Draws one row of the pinned list from a pin stored as a string-keyed map. The list's item lambda
 * calls the instance with an index. The instance reads that entry and hands the same map back to
 * whichever callback is tapped: the row body opens it, the arrow moves it to the front and the
 * filled pin unpins it. The arrow depends on both onFront and the separate pins list, so passing
 * null for onFront removes it from every row.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.truthy

/**
 * Row content for one pin in the pinned list: a colour stripe, the pin's
 * type icon, its title and subtitle, an optional "move to front" button
 * and an unpin button.
 */
class PinnedItemContent(
    private val items: List<Map<String, Any?>>,
    private val palette: Palette,
    private val onOpen: (Map<String, Any?>) -> Unit,
    private val onFront: ((Map<String, Any?>) -> Unit)?,
    private val pins: List<Map<String, Any?>>?,
    private val onUnpin: (Map<String, Any?>) -> Unit,
) {
    /**
     * Renders entry i of items; an index outside items throws from the list lookup before anything
     * is drawn.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val v = items[i]
        // A null or missing "title" falls back to "name", then to "Pinned"; any non-string value
        // is shown through toString, so a map holding only "name" set to 7 gives "7".
        val title = (v["title"] ?: v["name"] ?: "Pinned").toString()
        // The stripe uses the second accent colour when truthy judges the "shared" value true, and
        // the main accent otherwise.
        val stripe = if (truthy(v["shared"])) palette.accent2 else palette.accent
        // The entire row opens; ↑ (front) and the filled pin (unpin) are
        // explicit 44dp tap targets.
        Row(
            modifier = Modifier.fillMaxWidth()
                .heightIn(min = 56.dp)
                .clip(chamfer12)
                .background(palette.card)
                .border(1.dp, palette.line, chamfer12)
                .clickable { onOpen(v) }
                .testTag("pinrow"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Fixed at 56dp, the row's minimum height, so the stripe fills a row of that height.
            androidx.compose.foundation.layout.Box(
                Modifier.width(Design.stripe(3.dp)).height(56.dp).background(stripe),
            )
            // ListMessages.pinType picks the pin's type and pinTypeIcon maps it to a vector; the
            // icon is decorative, so it has no content description.
            Icon(
                imageVector = pinTypeIcon(ListMessages.pinType(v)),
                contentDescription = null,
                tint = palette.accent,
                modifier = Modifier.padding(start = 12.dp, end = 10.dp).size(20.dp),
            )
            // Weight 1f gives the text column whatever width the stripe, icon and buttons leave,
            // so long titles ellipsize instead of pushing the buttons off the row.
            Column(Modifier.weight(1f).padding(vertical = 8.dp)) {
                Text(
                    title, color = palette.text, fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis,
                )
                val sub = ListMessages.pinSub(v)
                // The subtitle line is omitted when pinSub returns an empty or whitespace-only
                // string, leaving the title alone in the column.
                if (sub.isNotBlank()) Text(
                    sub, color = palette.muted, fontSize = 12.sp, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis,
                )
            }
            // `!==` compares references, so the arrow is hidden only when this exact map object
            // heads pins; an equal copy still shows it, and a null or empty pins list shows it on
            // every row.
            if (onFront != null && pins?.firstOrNull() !== v) {
                // Tapping the arrow passes the row's map to onFront; this inner clickable takes
                // the tap, so the row's onOpen does not also fire.
                androidx.compose.foundation.layout.Box(
                    Modifier
                        .size(44.dp)
                        .clickable { onFront(v) }
                        .semantics { contentDescription = title }
                        .testTag("pmove"),
                    contentAlignment = Alignment.Center,
                ) { Text("↑", color = palette.accent, fontWeight = FontWeight.Bold, fontSize = 18.sp) }
            }
            // Filled pin icon: tap to remove the pin. 44dp target.
            androidx.compose.foundation.layout.Box(
                Modifier
                    .size(44.dp)
                    .clickable { onUnpin(v) }
                    .semantics { contentDescription = title }
                    .testTag("unpin"),
                contentAlignment = Alignment.Center,
            ) {
                // Decorative like the type icon; the enclosing box supplies the title as its
                // description.
                Icon(
                    pinIconFilled,
                    contentDescription = null,
                    tint = palette.accent,
                    modifier = Modifier.size(18.dp),
                )
            }
        }
    }
}
