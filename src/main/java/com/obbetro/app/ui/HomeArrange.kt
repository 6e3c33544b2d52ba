package com.obbetro.app.ui

import com.obbetro.shared.J
import com.obbetro.shared.a
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * "Arrange home" keys and rules. An unknown saved key is dropped on read and a
 * key missing from the saved list is appended after it, so nothing vanishes.
 */
object HomeArrange {
    const val UPNEXT = "upnext"
    const val COUNTDOWNS = "countdowns"
    const val TRIP = "trip"
    const val PINNED = "pinned"

    val DEFAULT: List<String> = listOf(
        "upnext", "countdowns", "trip", "pinned",
        "g:just-me", "g:shared-with-me", "g:shared", "g:kids", "g:other",
    )

    /**
     * Starts with a lowercase letter or digit, then at most 39 more characters, so 40 at most.
     */
    private val KEY = Regex("^[a-z0-9][a-z0-9:_-]{0,39}$")
    fun validKey(k: String): Boolean = KEY.matches(k)

    /**
     * The "g:" group key: lowercase, fold every run of non-[a-z0-9] chars to a
     * single "-", trim the leading/trailing dashes, cap at 38 chars
     * ("Graduation 2026" -> "g:graduation-2026").
     */
    fun groupKey(title: String): String {
        // "Kids' Stuff!!" becomes "kids-stuff". A title with no a-z or 0-9 character gives just
        // "g:", which still passes validKey.
        val s = title.lowercase()
            .replace(Regex("[^a-z0-9]+"), "-")
            .trim('-')
            .take(38)
        // 2 + 38 = 40, the longest key validKey accepts.
        return "g:$s"
    }

    /**
     * The saved order filtered to currently present keys, followed by the present
     * keys the saved order doesn't have.
     */
    fun ordered(saved: List<String>, present: List<String>): List<String> {
        // Saved ["b","x","a"] with present ["a","b","c"]: "x" is dropped, kept = ["b","a"], fresh
        // = ["c"], result ["b","a","c"].
        val kept = saved.filter { it in present }
        val fresh = present.filter { it !in kept }
        return kept + fresh
    }

    /** The full key list: the saved order followed by the default keys it lacks. */
    fun full(saved: List<String>): List<String> =
        (saved + DEFAULT).distinct()

    /**
     * Merge a visible-order drag back into the full list: the slots held by
     * visible keys take the visible keys in their new order, every other key
     * keeps its position.
     */
    fun place(full: List<String>, visible: List<String>): List<String> {
        // Visible keys missing from [full] are appended so each gets a slot. next() then runs once
        // per distinct visible key and never runs dry. For full [a,b,c,d] and visible [c,a], slots
        // 0 and 2 take c and a, giving [c,b,a,d].
        val merged = (full + visible).distinct()
        val vset = visible.toSet()
        val queue = visible.iterator()
        return merged.map { k -> if (k in vset) queue.next() else k }
    }

    /** Move [key] onto the position of [over] (Reorder.moveTo). */
    fun move(visible: List<String>, key: String, over: String): List<String> =
        Reorder.moveTo(visible, key, over)

    /** Move [key] [d] slots in [visible] by swapping; null when out of range. */
    fun step(visible: List<String>, key: String, d: Int): List<String>? {
        // A missing key gives i = -1 and returns null. A negative d moves the key earlier.
        val i = visible.indexOf(key)
        val j = i + d
        if (i < 0 || j < 0 || j >= visible.size) return null
        return visible.toMutableList().also {
            val t = it[i]; it[i] = it[j]; it[j] = t
        }
    }

    /** Flip one block between expanded and collapsed, materializing the full order. */
    fun toggle(l: HomeLayout, key: String): HomeLayout {
        // Stores the full order, not just the saved part, so the default keys persist with the
        // toggle.
        val order = full(l.order)
        val collapsed = if (key in l.collapsed) l.collapsed - key else l.collapsed + key
        return l.copy(order = order, collapsed = collapsed)
    }

    /** Apply a visible-order drag to the layout's full order. */
    fun moved(l: HomeLayout, visible: List<String>): HomeLayout =
        l.copy(order = place(full(l.order), visible))

    /** Lenient decode of a stored layout map; null when missing or empty. */
    fun from(layout: Map<String, Any?>?): HomeLayout? {
        if (layout == null) return null
        val order = fromKeys(layout["order"])
        val collapsed = fromKeys(layout["collapsed"]).toSet()
        // An empty layout decodes to null so callers fall back as if nothing were stored.
        return if (order.isEmpty() && collapsed.isEmpty()) null else HomeLayout(order, collapsed)
    }

    /** The wire shape [from] reads back, carrying the whole layout. */
    fun body(l: HomeLayout): Map<String, Any?> =
        J.obj("order" to l.order.toMutableList(), "collapsed" to l.collapsed.toMutableList())

    /** Valid, de-duplicated string keys off an untrusted array. */
    private fun fromKeys(v: Any?): List<String> {
        val arr = a(v) ?: return emptyList()
        // Drops non-strings and invalid keys. distinct keeps the first occurrence.
        return arr.filterIsInstance<String>().filter { validKey(it) }.distinct()
    }
}

/** Expand/collapse chevron: ExpandMore while collapsed, ExpandLess while expanded. */
@Composable
fun BlockChevron(
    label: String,
    collapsed: Boolean,
    onToggle: () -> Unit,
) {
    val c = LocalPalette.current
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            .clickable(onClick = onToggle)
            .semantics {
                // This Box is the chevron's only spoken label, and it flips with the state, e.g.
                // "Expand Notes" while collapsed.
                contentDescription = (if (collapsed) "Expand " else "Collapse ") + label
            }
            .testTag("blk-fold"),
        contentAlignment = Alignment.Center,
    ) {
        // The description is null because the enclosing Box already carries it; a second label
        // would be announced twice.
        Icon(
            imageVector = if (collapsed) Icons.Filled.ExpandMore
            else Icons.Filled.ExpandLess,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = c.muted,
        )
    }
}

/**
 * Block controls — drag grip, then chevron. The grip moves the block,
 * the chevron collapses it.
 */
@Composable
fun BlockControls(
    host: DragHost,
    key: String,
    label: String,
    collapsed: Boolean,
    onToggle: () -> Unit,
) {
    val c = LocalPalette.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        // DragHost sees the block under "b-" plus the key, not the raw key, so the same block must
        // always pass the same key.
        DragGrip(
            host = host,
            key = "b-$key",
            label = "Move $label",
            tint = c.muted,
            modifier = Modifier.size(20.dp),
            tag = "blk-grip",
        )
        Spacer(Modifier.width(4.dp))
        BlockChevron(label, collapsed, onToggle)
    }
}

/** Slim collapsed form (~44dp), summary inline. */
@Composable
fun BlockSlim(
    label: String,
    summary: String,
    host: DragHost,
    key: String,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = LocalPalette.current
    val shape: Shape = if (Design.loop.value) RoundedCornerShape(14.dp)
    else Design.shape(chamfer12)
    // Clip comes before background and clickable, so the fill and ripple follow the shape. Padding
    // comes after clickable, so the padded edge still toggles.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clip(shape)
            .background(c.card)
            .border(1.dp, c.line, shape)
            .then(if (Design.loop.value) Modifier.leftStripe(c.accent) else Modifier)
            .clickable(
                onClickLabel = "Expand $label",
                onClick = onToggle,
            )
            .padding(start = 16.dp, end = 4.dp)
            .testTag("blk-slim-$key"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label.uppercase(),
            color = c.muted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.4.sp,
            maxLines = 1,
        )
        // A blank summary also drops the " · " separator.
        if (summary.isNotBlank()) {
            Text(
                " · $summary",
                modifier = Modifier.weight(1f, fill = false),
                color = c.text,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // With both this Spacer and the summary weighted 1, the summary gets at most half the free
        // width. Beyond that it is ellipsized, and the controls stay at the end.
        Spacer(Modifier.weight(1f))
        // BlockSlim is only the collapsed form, so the chevron always shows ExpandMore and says
        // "Expand".
        BlockControls(host, key, label, collapsed = true, onToggle = onToggle)
    }
}
