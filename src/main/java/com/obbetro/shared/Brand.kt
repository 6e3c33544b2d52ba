package com.obbetro.shared

object Brand {
    const val INK = "#0B1120"
    const val WHITE = "#FFFFFF"
    fun cyan(dark: Boolean) = if (dark) "#22E3FF" else "#0E7490"
    fun lime(dark: Boolean) = if (dark) "#C8F135" else "#4F7A00"
    val KINDS = listOf("todo", "grocery", "binder", "chores", "crew", "shifts")
    fun kind(k: String?, dark: Boolean): String? = when (k) {
        "todo" -> cyan(dark)
        "grocery" -> if (dark) "#A78BFA" else "#6D28D9"
        "binder" -> if (dark) "#60A5FA" else "#1D4ED8"
        "chores" -> if (dark) "#FF6FB0" else "#BE185D"
        "crew" -> if (dark) "#F59E0B" else "#92400E"
        "shifts" -> if (dark) "#34D399" else "#047857"
        else -> null
    }

    /** Surfaces a designed foreground must read against (bg, card and bg-2 validated together). */
    fun surfaces(t: ThemeTokens): List<String> = (t.bg + t.card + t.bg2).distinct()

    /**
     * If `hex` already clears [minRatio] against every surface, return it unchanged; else step
     * its own HSL lightness toward the theme's safe direction (dark → lighter, light → darker)
     * until it passes, for at most 200 steps.
     */
    fun readable(hex: String, t: ThemeTokens, minRatio: Double = 4.5): String {
        val ss = surfaces(t)
        fun passes(c: String) = ss.all { Themes.ratio(c, it) >= minRatio }
        // Uppercased so an input that already passes still comes back normalized.
        val up = hex.uppercase()
        if (passes(up)) return up
        val (h, s, l0) = Themes.toHsl(hex)
        var c = up
        var i = 1
        // 200 steps of 0.005 span the full lightness range; if none passes, the last tried colour
        // is returned.
        while (!passes(c) && i <= 200) {
            val dir = if (t.dark) 1 else -1
            // The offset grows from the original lightness, e.g. a dark theme with l0 0.40 reaches
            // 0.45 at step 10; clamping can repeat colours.
            val l = (l0 + dir * 0.005 * i).coerceIn(0.0, 1.0)
            c = Themes.fromHsl(h, s, l)
            i++
        }
        return c
    }

    /** Contrast-aware foreground on a solid surface (never a fixed white/ink). */
    fun onSolid(bg: String): String =
        if (Themes.ratio(WHITE, bg) >= Themes.ratio(INK, bg)) WHITE else INK
}
