package com.obbetro.shared

/**
 * Pure, platform-agnostic helpers for the cache of reusable field names.
 * Used for the global field-name cache suggester.
 */
object BinderNames {
    val TYPES = listOf("text", "hidden", "date")

    /** Canonical key for dedup/compare: whitespace collapsed, trimmed, lowercased. */
    private fun key(s: String) = s.replace(Regex("\\s+"), " ").trim().lowercase()

    /**
     * Canonicalise a stored names list: dedupe by key, clamp type to [TYPES],
     * order by uses, then last use (both descending), then name.
     */
    fun parse(v: Any?): List<FieldName> {
        val items = (a(v) ?: emptyList<Any?>())
            .mapNotNull { o(it) }
            .mapNotNull { e ->
                val nm = s(e["name"])
                    ?.replace(Regex("\\s+"), " ")?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?: return@mapNotNull null
                val ty = s(e["type"])?.takeIf { it in TYPES } ?: "text"
                FieldName(nm, ty, long_(e["uses"]) ?: 0, long_(e["last_used"]) ?: 0)
            }
        val seen = HashSet<String>()
        // Keeps the first entry per key in stored order, even if a later duplicate has more uses,
        // because sorting runs only afterwards.
        val dedup = items.filter { seen.add(key(it.name)) }
        return dedup.sortedWith(
            compareByDescending<FieldName> { it.uses }
                .thenByDescending { it.lastUsed }
                .thenBy { it.name.lowercase() },
        )
    }

    /**
     * Names whose key contains the typed key, skipping those already on the page;
     * names starting with it (or with a word starting with it) are ranked first.
     */
    fun suggest(all: List<FieldName>, typed: String, onPage: Collection<String> = emptyList(), max: Int = 8): List<FieldName> {
        val q = key(typed)
        val page = onPage.map { key(it) }.toSet()
        // An exact key match is dropped, so what was typed is never suggested back.
        val base = all.filter { key(it.name) !in page && key(it.name) != q }
        if (q.isEmpty()) return base.take(max)
        val hit = base.filter { key(it.name).contains(q) }
        val starts = hit.filter { val k = key(it.name); k.startsWith(q) || k.split(' ').any { w -> w.startsWith(q) } }
        // Prefix and word-prefix matches come first, and distinct removes their second copy from
        // hit.
        return (starts + hit).distinct().take(max)
    }

    /**
     * Fold the fields of [after] into the global cache: one-time fields and fields
     * whose key and type are unchanged since [before] are skipped, the others get
     * their use count bumped; the result is re-canonicalised.
     */
    fun remember(
        all: List<FieldName>,
        before: List<Map<String, Any?>>,
        after: List<Map<String, Any?>>,
        now: Long,
    ): List<FieldName> {
        val prev = before.associate { f ->
            f["id"].toString() to (key(s(f["name"]) ?: "") to (s(f["type"]) ?: "text"))
        }
        val map = all.associateBy { key(it.name) }.toMutableMap()
        for (f in after) {
            if (isOnce(f)) continue
            val nm = s(f["name"])?.replace(Regex("\\s+"), " ")?.trim()
                ?.takeIf { it.isNotEmpty() } ?: continue
            val ty = s(f["type"]) ?: "text"
            // Fields without an id always count as a use. The name is compared by key, but the
            // type is compared as stored, without clamping.
            if (f["id"] != null && prev[f["id"].toString()] == (key(nm) to ty)) continue
            val cur = map[key(nm)]
            // Replaces the cached entry outright, so the latest spelling and type win. Uses
            // increase by one and last use becomes now.
            map[key(nm)] = FieldName(nm, ty, (cur?.uses ?: 0) + 1, now)
        }
        // Re-parsing turns types outside TYPES back into "text" and restores the sort order.
        return parse(
            map.values.map {
                J.obj("name" to it.name, "type" to it.type, "uses" to it.uses, "last_used" to it.lastUsed)
            }.toMutableList(),
        )
    }

    /** Remove a saved name (compared by key). */
    fun forget(all: List<FieldName>, name: String): List<FieldName> =
        all.filterNot { key(it.name) == key(name) }

    /** Whether a field is flagged as one-time (never remembered). */
    fun isOnce(f: Map<String, Any?>): Boolean = f["once"] == true
}
