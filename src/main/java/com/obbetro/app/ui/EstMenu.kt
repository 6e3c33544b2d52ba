package com.obbetro.app.ui

import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.o

/**
 * The per-row estimate menu: the presets plus the user's custom minutes, with the
 * most-used minutes shown first. Picking a minute bumps its personal count.
 */
object EstMenu {

    /** Preset minutes that are always on the menu. */
    val PRESETS = listOf(1, 2, 3, 4, 5, 10, 15, 30, 45, 60, 120)

    /** How many most-used minutes show as the usual ones. */
    const val USUAL_N = 3

    /** Cap on custom minutes. Beyond it, the least recently used drops out. */
    const val CUSTOM_CAP = 10

    data class Use(val m: Int, val n: Int, val at: String)

    data class Prefs(val custom: List<Int>, val uses: List<Use>)

    data class Menu(val usual: List<Int>, val rest: List<Int>)

    /** A usable minute = a positive whole minute ≤ one day (1440). */
    fun ok(m: Int?): Boolean = m != null && m in 1..1440

    /** Reads prefs from a loosely typed map, skipping malformed entries. */
    fun prefs(est: Map<String, Any?>?): Prefs {
        val custom = a(est?.get("custom"))
            ?.mapNotNull { (it as? Number)?.toInt() } ?: emptyList()
        val uses = a(est?.get("uses"))?.mapNotNull { u ->
            val map = o(u) ?: return@mapNotNull null
            // Entries without a minute are skipped; a missing count reads as 0, which the menu
            // ignores.
            val m = long_(map["m"])?.toInt() ?: return@mapNotNull null
            Use(m, long_(map["n"])?.toInt() ?: 0, map["at"]?.toString() ?: "")
        } ?: emptyList()
        return Prefs(custom, uses)
    }

    /**
     * The visible menu for a row. USUAL = the row's most-used up to [USUAL_N];
     * rest = the presets + the valid customs not already in usual, ascending.
     */
    fun menu(p: Prefs): Menu {
        // distinct() keeps a custom that equals a preset from showing twice.
        val visible = (PRESETS + p.custom.filter { ok(it) }).distinct()
        // Ties on count go to the later `at`, then the smaller minute; uses of minutes off the
        // menu never show.
        val usual = p.uses
            .filter { it.n > 0 && it.m in visible }
            .sortedWith(
                compareByDescending<Use> { it.n }
                    .thenByDescending { it.at }
                    .thenBy { it.m },
            )
            .take(USUAL_N)
            .map { it.m }
        val rest = visible.filter { it !in usual }.sorted()
        return Menu(usual, rest)
    }

    fun isPreset(m: Int): Boolean = m in PRESETS

    /** Bump a minute on use → a new Prefs (never mutates in place). */
    fun bump(p: Prefs, m: Int, at: String): Prefs {
        // An invalid minute returns the same Prefs unchanged.
        if (!ok(m)) return p
        val uses = p.uses.toMutableList()
        val i = uses.indexOfFirst { it.m == m }
        if (i >= 0) uses[i] = uses[i].copy(n = uses[i].n + 1, at = at)
        else uses.add(Use(m, 1, at))

        var custom = p.custom.toMutableList()
        // Presets are counted in uses but never stored as customs.
        if (!isPreset(m) && !custom.contains(m)) {
            custom.add(m)
            // Enforce the cap by dropping the least recently used custom.
            while (custom.size > CUSTOM_CAP) {
                var victim = custom.first()
                var vKey = uses.firstOrNull { it.m == victim }?.at ?: ""
                for (c in custom.drop(1)) {
                    val k = uses.firstOrNull { it.m == c }?.at ?: ""
                    // Times compare as strings, so the smallest `at` counts as least recent; a
                    // custom with no use record keys as "" and drops before any used one.
                    if (vKey > k) { victim = c; vKey = k } // on ties the leftmost is dropped
                }
                custom.remove(victim)
                // The dropped minute's count goes too, so adding it again restarts at 1.
                uses.removeAll { it.m == victim }
            }
            // Keep the stored set sorted.
            custom = custom.sorted().toMutableList()
        }
        return Prefs(custom, uses)
    }

    /** A short chip label. */
    fun label(m: Int): String = fmtMin(m)
}
