package com.obbetro.app.ui

object PeopleColors {
    /** key = canonical hex identifying the shade */
    data class Shade(val key: String, val name: String, val night: String, val day: String)

    val PALETTE = listOf(
        Shade("#22E3FF", "Cyan",    "#22E3FF", "#00708A"),
        Shade("#8B5CF6", "Violet",  "#B9A4FC", "#6D28D9"),
        Shade("#2EE59D", "Green",   "#2EE59D", "#03694C"),
        Shade("#FFD23F", "Yellow",  "#FFD23F", "#7A5600"),
        Shade("#FF5DA2", "Pink",    "#FF8DBE", "#BE185D"),
        Shade("#FF8A3D", "Orange",  "#FF8A3D", "#9C3F08"),
        Shade("#C8F135", "Lime",    "#C8F135", "#0A774A"),
        Shade("#60A5FA", "Blue",    "#60A5FA", "#1D4ED8"),
        Shade("#F87171", "Red",     "#FC9999", "#B91C1C"),
        Shade("#E879F9", "Magenta", "#E879F9", "#A21CAF"),
        Shade("#CBD5E1", "Silver",  "#CBD5E1", "#475569"),
        Shade("#D6B48A", "Sand",    "#D6B48A", "#7C5A2E"),
    )

    private val HEX = Regex("^#[0-9a-fA-F]{6}$")

    /**
     * Any null or malformed value falls back to the first palette key; uppercasing lets "#22e3ff"
     * match "#22E3FF".
     */
    fun norm(c: String?): String = if (c != null && HEX.matches(c))
        c.uppercase() else PALETTE[0].key

    private fun idx(c: String?): Int {
        val n = norm(c)
        return PALETTE.indexOfFirst { it.key == n }
    }

    /** Deterministic key->color map. Iterates INPUT ORDER. First of each color
     *  keeps it; later duplicates take a free palette shade continuing from
     *  their natural one. Exhausted -> least-used palette shade (deterministic). */
    fun resolve(people: List<Pair<Long, String?>>): Map<Long, String> {
        val out = LinkedHashMap<Long, String>()
        val used = HashMap<String, Int>() // normalised color -> usage count
        for ((key, raw) in people) {
            // A repeated key keeps the color from its first occurrence.
            if (out.containsKey(key)) continue
            val natural = norm(raw)
            val c = if (!used.containsKey(natural)) {
                natural
            } else {
                // An off-palette hex has index -1, so probing starts at index 1.
                val start = maxOf(0, idx(natural))
                // Offsets 1..size probe every other shade in wrapping order; a second Green (index
                // 2) tries Yellow, Pink, … Cyan, Violet.
                val free = (1..PALETTE.size)
                    .map { PALETTE[(start + it) % PALETTE.size].key }
                    .firstOrNull { !used.containsKey(it) }
                // every shade in use: soonest-repeat = least-used, then palette order
                free ?: PALETTE.map { it.key }
                    .sortedWith(compareBy({ used[it] ?: 0 }, { idx(it) }))
                    .first()
            }
            used[c] = (used[c] ?: 0) + 1
            out[key] = c
        }
        return out
    }

    fun shade(color: String?, light: Boolean): String {
        val i = idx(color)
        if (i >= 0 && PALETTE[i].key == norm(color)) {
            val s = PALETTE[i]; return if (light) s.day else s.night
        }
        if (color == null) {
            val s = PALETTE[0]; return if (light) s.day else s.night
        }
        // Reached only for a well-formed hex outside the palette; malformed input resolved to the
        // first shade above.
        return color // off-palette value passes through
    }
}
