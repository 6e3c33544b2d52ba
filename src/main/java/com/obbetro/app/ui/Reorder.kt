package com.obbetro.app.ui

import com.obbetro.shared.J
import com.obbetro.shared.a
import com.obbetro.shared.long_

/**
 * Pure drag/sort logic. Lists are copied, never mutated.
 */
object Reorder {

    /**
     * The grouped rows flattened into a reorder token sequence: a `Head(sectionId)`
     * carries the group header, and each `Item(itemId)` carries an item. The
     * uncategorised group's header is null, so it yields no `Head`.
     */
    fun tokens(lay: ListLayout): List<Tok> {
        val out = ArrayList<Tok>()
        for ((sec, rows) in lay.groups) {
            val head = listOfNotNull(sec?.let { long_(it["id"]) }?.let { Tok.Head(it) })
            val items = rows.mapNotNull { long_(it["id"])?.let { id -> Tok.Item(id) } }
            out.addAll(head + items)
        }
        return out
    }

    /**
     * Move one token over another in a single slice — a move onto itself, or naming
     * a token that is not present, leaves the order unchanged.
     */
    fun <T> moveTo(xs: List<T>, from: T, over: T): List<T> {
        val i = xs.indexOf(from); val j = xs.indexOf(over)
        if (i < 0 || j < 0 || i == j) return xs
        // Removing first shifts later entries down, so the dragged token lands where `over` was:
        // [a,b,c,d] moving a over c gives [b,c,a,d], and d over b gives [a,d,b,c]. Only the first
        // occurrence of each is used.
        val arr = xs.toMutableList(); arr.removeAt(i); arr.add(j, from)
        return arr
    }

    /** Reorder one item over another, whatever their sections. */
    fun moveItem(toks: List<Tok>, id: Long, over: Tok): List<Tok> = moveTo(toks, Tok.Item(id), over)

    /**
     * Move a section's card whole — its header and items as one block — onto another
     * section. Items before the first header stay in front.
     */
    fun moveSection(toks: List<Tok>, id: Long, overSection: Long): List<Tok> {
        val chunks = chunks(toks)
        val head = chunks.firstOrNull { it.first == null }
        val sections = chunks.filter { it.first != null }
        val movedOrder = moveTo(sections.map { it.first!! }, id, overSection)
        val headSeq = head?.second.orEmpty()
        // Each section is emitted as one block with its header and items, so a section move never
        // separates items from their section.
        val tail = movedOrder.flatMap { sid -> sections.first { it.first == sid }.second }
        return headSeq + tail
    }

    private fun chunks(toks: List<Tok>): MutableList<Pair<Long?, MutableList<Tok>>> {
        // The null-keyed first chunk is always present, even when empty, and gathers items that
        // come before any header. Each header chunk starts with its own Head token.
        val chunks = mutableListOf<Pair<Long?, MutableList<Tok>>>(null to mutableListOf())
        for (t in toks) {
            if (t is Tok.Head) chunks.add(t.id to mutableListOf(t))
            else chunks.last().second.add(t)
        }
        return chunks
    }

    /**
     * Rebuild the grouped rows from a token sequence: order the items as the tokens
     * do, under the header each run of tokens carries. Items keep the metadata of the
     * rows they came from; tokens naming a missing item or section are dropped, and so
     * is the uncategorised group when it is left empty.
     */
    fun layout(
        toks: List<Tok>,
        items: List<Map<String, Any?>>,
        sections: List<Map<String, Any?>>,
        done: List<Map<String, Any?>>,
    ): ListLayout {
        val byItem = items.associateBy { long_(it["id"]) }
        val bySec = sections.associateBy { long_(it["id"]) }
        val groups = chunks(toks).mapNotNull { (sid, ts) ->
            val rows = ts.filterIsInstance<Tok.Item>().mapNotNull { byItem[it.id] }
            // Leading unheaded items are kept only when at least one resolves. A known section is
            // kept even with no rows, while an unknown header drops its items along with it.
            if (sid == null) rows.takeIf { it.isNotEmpty() }?.let { null to it }
            else bySec[sid]?.let { it to rows }
        }
        return ListLayout(groups, done)
    }

    /**
     * The order body for a token sequence: the sections in card order (sections with
     * no header among the tokens follow), and every item with the section it now sits
     * in. Done items come last, keeping their section only if it is a known one.
     */
    fun orderBody(toks: List<Tok>, done: List<Map<String, Any?>>, sections: List<Map<String, Any?>>): Map<String, Any?> {
        val shown = toks.filterIsInstance<Tok.Head>().map { it.id }
        val sectionOrder = (shown + sections.mapNotNull { long_(it["id"]) }.filterNot(shown::contains))
        val items = ArrayList<Map<String, Any?>>()
        // Items before the first header get a null section_id.
        var sec: Long? = null
        toks.forEach { t -> when (t) {
            is Tok.Head -> sec = t.id
            is Tok.Item -> items.add(J.obj("id" to t.id, "section_id" to sec))
        } }
        val secIds = sections.mapNotNull { long_(it["id"]) }.toSet()
        // A done item's section becomes null unless it names a known section, and done rows
        // without an id are skipped.
        done.mapNotNull { r -> long_(r["id"])?.let { id ->
            items.add(J.obj("id" to id, "section_id" to long_(r["section_id"])?.takeIf(secIds::contains)))
        } }
        return J.obj("sections" to sectionOrder.toMutableList(), "items" to items)
    }

    /**
     * The key of the row the pointer is over while [dragged] is dragged to [y]. Rows
     * after the dragged one match once [y] passes their centre, and a later match wins;
     * rows before it match while [y] is short of their centre, but only when nothing
     * matched yet. Null when [dragged] is not among [rows] or no row matches.
     */
    fun <K> over(rows: List<Pair<K, ClosedFloatingPointRange<Float>>>, dragged: K, y: Float): K? {
        val d = rows.firstOrNull { it.first == dragged }?.second ?: return null
        var hit: K? = null
        for ((key, r) in rows) {
            if (key == dragged) continue
            val cy = (r.start + r.endInclusive) / 2
            // The half-unit slack lets a row whose edge touches the dragged row's edge count as
            // after or before it. A row overlapping the dragged one matches neither side. With the
            // dragged row at 100..150, a row at 150..200 matches once y passes 175.
            if ((r.start >= d.endInclusive - .5f && y > cy) || (r.endInclusive <= d.start + .5f && y < cy && hit == null)) {
                hit = key
            }
        }
        return hit
    }

    // Default fields per card kind, used when a row carries no `features` list.
    private val BEHAVIOR: Map<String, List<String>> = mapOf(
        "grocery" to listOf("sections", "qty", "links", "due", "repeat", "shop"),
        "todo" to listOf("sections", "steps", "links", "due", "repeat", "assign"),
        "chores" to listOf("sections", "steps", "links", "due", "repeat", "stars", "keepdone"),
    )

    /**
     * Whether a card has a field. A row's `features` lists its fields; without it the
     * behaviour table for its kind answers, falling back to `todo`.
     */
    fun has(l: Map<String, Any?>?, f: String): Boolean {
        val kind = l?.get("kind")?.toString()
        val feats = a(l?.get("features"))?.map { it.toString() }
            ?: BEHAVIOR[kind] ?: BEHAVIOR.getValue("todo")
        return f in feats
    }

    /**
     * Whether a card belongs to a child: by its `owner_kind` when present, otherwise
     * by being a chores card.
     */
    fun ownerChild(l: Map<String, Any?>?): Boolean =
        l != null && (l["owner_kind"]?.let { it.toString() == "child" } ?: (l["kind"] == "chores"))

    /**
     * A routine: a repeating card that keeps done items, and either has no sections
     * or belongs to a child.
     */
    fun routine(l: Map<String, Any?>?): Boolean =
        has(l, "repeat") && has(l, "keepdone") && (!has(l, "sections") || ownerChild(l))

    /** Whether a card's sections may be moved: always by a parent, otherwise only when it is not a routine. */
    fun canMoveSections(l: Map<String, Any?>?, isParent: Boolean): Boolean = isParent || !routine(l)

    /**
     * The id list a reorder writes: every id the groups hold, in their order, without
     * duplicates. [moved] replaces the rows of [group] when given.
     */
    fun homeIds(
        groups: List<Pair<String, List<Map<String, Any?>>>>, group: String? = null,
        moved: List<Map<String, Any?>>? = null,
    ): MutableList<Any?> = groups.flatMap { (g, rows) -> if (g == group && moved != null) moved else rows }
        .mapNotNull { long_(it["id"]) }.distinct().toMutableList()

    /** The id list a keyboard step writes — one card up ([d] = -1) or down (+1) within its group. */
    fun homeStep(groups: List<Pair<String, List<Map<String, Any?>>>>, l: Map<String, Any?>, d: Int): MutableList<Any?> {
        // Cards are found by map equality. A card in no group leaves the order unchanged.
        val hit = groups.firstOrNull { l in it.second } ?: return homeIds(groups)
        val i = hit.second.indexOf(l); val n = hit.second.size
        // At either end of the group the step does nothing, and the current order is written back.
        // Otherwise moving over the neighbour swaps the two: [a,b,c] with b down gives [a,c,b].
        return if (i + d < 0 || i + d >= n) homeIds(groups) else homeIds(groups, hit.first, moveTo(hit.second, l, hit.second[i + d]))
    }

    /** The key a home's tile drags and drops by. */
    fun tileKey(l: Map<String, Any?>): String = "t-${l["id"]}"

    /** The id list a pinned strip's reorder writes — the pins alone, nothing to merge with. */
    fun pinIds(pins: List<Map<String, Any?>>): MutableList<Any?> =
        pins.mapNotNull { long_(it["id"]) }.toMutableList()

}
