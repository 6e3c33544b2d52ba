package com.obbetro.app.ui

import com.obbetro.shared.idEq
import com.obbetro.shared.long_

/**
 * Binds a newly-created page by diffing the pages list against a snapshot.
 * Matching is by ID, so a same-named existing page stays unattached.
 */
object PageBinder {
    /** Snapshot taken at attach-start. */
    data class Pending(val folder: Long?, val title: String, val seen: Set<String>)

    /** Build the detect snapshot from a pre-action pages list. */
    fun pending(folder: Long?, title: String, pages: List<Map<String, Any?>>) =
        Pending(folder, title.trim(), pages.map { it["id"].toString() }.toSet())

    /**
     * The new page this attach should bind, or null.
     * Candidates = pages with an id never seen, in the target folder.
     * It binds the first candidate whose title equals the snapshot title
     * (case-insensitive), else the only candidate if there is exactly one.
     */
    fun newPageId(p: Pending, pages: List<Map<String, Any?>>): Long? {
        // IDs are compared as strings, as in the snapshot. A null target folder also accepts pages
        // whose folder_id is absent or not a number.
        val candidates = pages.filter { it["id"].toString() !in p.seen &&
            (idEq(it["folder_id"], p.folder) || (p.folder == null && long_(it["folder_id"]) == null)) }
        // A title match wins even when there are several candidates. Several candidates with no
        // title match give null.
        return long_((candidates.firstOrNull {
            it["title"]?.toString()?.trim().equals(p.title, ignoreCase = true)
        } ?: candidates.singleOrNull())
            ?.get("id"))
    }
}
