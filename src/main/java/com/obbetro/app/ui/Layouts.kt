/*
 * Turns map rows into flat display structures for lists and the Binder sidebar. listLayout splits
 * items into open and checked, and groups the open items into an unsectioned bucket followed by
 * each section in its given order. binderRows builds folder children and page lists keyed by
 * parent id, then walks them from the root. It emits each folder's row, then its expanded subtree,
 * then its pages, and a placeholder row for an empty folder.
 */
package com.obbetro.app.ui

import com.obbetro.shared.idEq
import com.obbetro.shared.long_
import com.obbetro.shared.num
import com.obbetro.shared.truthy

/** Shared layout builders for Lists and the Binder sidebar. Rows are maps
 *  keyed by column name. */

private const val MAX_DEPTH = 40

/** Folder order: position asc (missing last), name asc ignoring case, id asc. */
private fun folderOrder(a: Map<String, Any?>, b: Map<String, Any?>): Int {
    // When num yields null, the position becomes 1e15, so the folder sorts after numbered ones;
    // positions 2, missing and 1 order as 1, 2, missing.
    val pa = num(a["position"]) ?: 1e15
    val pb = num(b["position"]) ?: 1e15
    if (pa != pb) return pa.compareTo(pb)
    val na = a["name"].toString()
    val nb = b["name"].toString()
    val c = na.compareTo(nb, ignoreCase = true)
    if (c != 0) return c
    // The id is the last tiebreak, and missing ids compare as 0.
    return (long_(a["id"]) ?: 0L).compareTo(long_(b["id"]) ?: 0L)
}

fun listLayout(items: List<Map<String, Any?>>, sections: List<Map<String, Any?>>): ListLayout {
    val open = items.filterNot { truthy(it["checked"]) }
    val done = items.filter { truthy(it["checked"]) }
    // Items whose section_id matches no known section fall into the unsectioned group.
    fun inSec(it: Map<String, Any?>, s: Map<String, Any?>?): Boolean = when {
        s == null -> it["section_id"] == null ||
            sections.none { sec -> idEq(sec["id"], it["section_id"]) }
        else -> idEq(it["section_id"], s["id"])
    }
    val groups = mutableListOf<Pair<Map<String, Any?>?, List<Map<String, Any?>>>>()
    groups += null to open.filter { inSec(it, null) }
    sections.forEach { s -> groups += s to open.filter { inSec(it, s) } }
    // Sections stay even when empty, while the unsectioned group is dropped when it has no items.
    val nonEmpty = groups.filter { !it.second.isNullOrEmpty() || it.first != null }
    return ListLayout(nonEmpty, done)
}

/** Builds the sidebar tree rows, descending only into expanded folders,
 *  with a depth guard. */
fun binderRows(folders: List<Map<String, Any?>>, pages: List<Map<String, Any?>>,
               open: Set<Long>): List<TreeRow> {
    val folderIds = folders.mapNotNull { long_(it["id"]) }.toSet()
    fun parentOf(f: Map<String, Any?>): Long? =
        long_(f["parent_id"])?.takeIf { it in folderIds }
    fun folderOfPage(p: Map<String, Any?>): Long? =
        long_(p["folder_id"])?.takeIf { it in folderIds }

    val kids = folders.groupBy(::parentOf).mapValues { e ->
        e.value.sortedWith { a, b -> folderOrder(a, b) } }
    val pagesOf = pages.groupBy(::folderOfPage)

    val all = mutableListOf<TreeRow>()
    // Counts pages in the whole subtree, collapsed or not; a folder with 2 pages and a subfolder
    // holding 3 pages gives 5.
    fun deep(id: Long?, depth: Int): Int {
        if (depth > 45) return 0
        return (pagesOf[id]?.size ?: 0) +
            (kids[id]?.sumOf { deep(long_(it["id"]), depth + 1) } ?: 0)
    }
    fun branch(id: Long?, depth: Int) {
        if (depth > 45) return
        for (f in kids[id] ?: emptyList()) {
            val fid = long_(f["id"])
            val hasKids = (kids[fid]?.isNotEmpty() == true) ||
                (pagesOf[fid]?.isNotEmpty() == true)
            val expanded = fid != null && fid in open
            all += TreeRow(f, null, depth, deep(fid, 0), hasKids, expanded)
            if (expanded) branch(fid, depth + 1)
        }
        for (p in pagesOf[id] ?: emptyList()) all += TreeRow(null, p, depth)
        // The null root never gets a placeholder, only a folder with neither subfolders nor pages.
        if (id != null && kids[id].isNullOrEmpty() && pagesOf[id].isNullOrEmpty()) {
            all += TreeRow(null, null, depth, emptyIn = id) // placeholder row for an empty folder
        }
    }
    branch(null, 0)
    return all
}
