/*
 * Holds a fixed set of theme and accent palettes, embedded as JSON text and built lazily, and
 * turns a theme key plus an optional accent key into a ThemeTokens set of colors. tokens is the
 * main entry: it resolves the theme, then overlays either a preset accent's light or dark variant
 * or a custom color fitted to the theme's surfaces. Fitting runs through fitAccent and listEdge.
 * They convert to HSL, step only the lightness, check WCAG contrast with lum and ratio, and
 * convert back with fromHsl and hexOf. Custom accents travel as keys shaped "custom:#RRGGBB",
 * built by customKey and read back by customHex.
 */
package com.obbetro.shared

import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Theme and accent palettes plus the color math that fits picked accents to them.
 */
object Themes {
    private val root: Map<String, Any?> by lazy {
        J.parseObj(
            """{"THEMES":{"day":{"label":"Day","icon":"sun","mode":"light","bg":["#E3EEFF","#EEE7FF"],"bg2":"#F6F8FF","card":"#FFFFFF","line":"#C7D4F0","text":"#0B1533","muted":"#54638D","accent":"#0A774A","accent2":"#0369A1","grad":["#0E9F63","#22E3FF"],"onAccent":"#0B1120","ok":"#047857","onOk":"#FFFFFF","warn":"#C2410C","danger":"#DC2626","tgrad":["#0A774A","#0369A1"],"bar":["#0E9F63","#22E3FF"],"toastBtn":"#8FD8FF","edges":["#22C3EE","#8B5CF6"],"confetti":["#22C3EE","#8B5CF6","#0E9F63","#FF5DA2","#E59400"],"meta":"#E3EEFF","shadow":"rgba(76,60,200,.30)"},"night":{"label":"Night","icon":"moon","mode":"dark","bg":["#0A0F2C","#150D3B"],"bg2":"#141B45","card":"#18204F","line":"#2E3A7A","text":"#EEF1FF","muted":"#A3AED6","accent":"#C8F135","accent2":"#22E3FF","grad":["#C8F135","#22E3FF"],"onAccent":"#0B1120","ok":"#C8F135","onOk":"#0B1120","warn":"#FFB547","danger":"#FF7A93","tgrad":["#C8F135","#22E3FF"],"bar":["#C8F135","#22E3FF"],"toastBtn":"#5B21B6","edges":["#22E3FF","#8B5CF6","#C8F135","#FF5DA2","#FFB547"],"confetti":["#22E3FF","#8B5CF6","#C8F135","#FF5DA2","#FFB547"],"meta":"#0A0F2C"},"kid":{"label":"Kid","icon":"star","mode":"dark","kid":true,"bg":["#1B1240","#22114A"],"bg2":"#24185A","card":"#2D1F70","line":"#4A3AA0","text":"#FFFBEA","muted":"#C9BDF5","accent":"#FFD23F","accent2":"#FF5DA2","grad":["#FFD23F","#FF5DA2","#A88BFF"],"onAccent":"#1B1240","ok":"#3DF5A7","onOk":"#1B1240","warn":"#FFB547","danger":"#FF8080","tgrad":["#FFD23F","#FF5DA2","#A88BFF"],"bar":["#FFD23F","#FF5DA2","#7B5CFF"],"toastBtn":"#9D174D","edges":["#FFD23F","#FF5DA2","#3DF5A7","#7DF9FF","#A88BFF"],"confetti":["#FFD23F","#FF5DA2","#3DF5A7","#7DF9FF","#A88BFF"],"meta":"#1B1240"},"space":{"label":"Space","icon":"rocket","mode":"dark","kid":true,"bg":["#070B24","#1A0B3D"],"bg2":"#121A44","card":"#182257","line":"#34408A","text":"#FFFFFF","muted":"#C3CBF5","accent":"#7DF9FF","accent2":"#FF9DF5","grad":["#7DF9FF","#C9A2FF","#FF9DF5"],"onAccent":"#070B24","ok":"#A6FF4D","onOk":"#070B24","warn":"#FFB547","danger":"#FF8FA3","tgrad":["#7DF9FF","#C9A2FF","#FF9DF5"],"bar":["#7DF9FF","#C9A2FF","#FF9DF5"],"toastBtn":"#6D28D9","edges":["#7DF9FF","#FF9DF5","#A6FF4D","#FFE066","#C9A2FF"],"confetti":["#7DF9FF","#FF9DF5","#A6FF4D","#FFE066","#FFFFFF"],"meta":"#070B24"},"candy":{"label":"Candy","icon":"candy","mode":"light","kid":true,"bg":["#FFE4F2","#E9E4FF"],"bg2":"#FFF5FB","card":"#FFFFFF","line":"#F5BFDD","text":"#3B0A2A","muted":"#874068","accent":"#BE185D","accent2":"#6D28D9","grad":["#FF8FCF","#B9A3FF"],"onAccent":"#3B0A2A","ok":"#15803D","onOk":"#FFFFFF","warn":"#C2410C","danger":"#B91C1C","tgrad":["#BE185D","#6D28D9"],"bar":["#FF5DA2","#FFD23F","#8B5CF6"],"toastBtn":"#FFB3DE","edges":["#FF5DA2","#8B5CF6","#FFB020","#22C3EE","#34D399"],"confetti":["#FF5DA2","#FFD23F","#8B5CF6","#22C3EE","#34D399"],"meta":"#FFE4F2"},"ocean":{"label":"Ocean","icon":"wave","mode":"dark","bg":["#04212E","#062A44"],"bg2":"#0A3550","card":"#0C3B57","line":"#1D5878","text":"#E6F7FF","muted":"#9FC6DA","accent":"#2DD4BF","accent2":"#38BDF8","grad":["#2DD4BF","#38BDF8"],"onAccent":"#04212E","ok":"#A3E635","onOk":"#04212E","warn":"#FDBA74","danger":"#FB8FA0","tgrad":["#2DD4BF","#7DD3FC"],"bar":["#2DD4BF","#38BDF8"],"toastBtn":"#0E7490","edges":["#2DD4BF","#38BDF8","#A3E635","#7DD3FC","#FDBA74"],"confetti":["#2DD4BF","#38BDF8","#A3E635","#E0F2FE","#FDBA74"],"meta":"#04212E"},"sunset":{"label":"Sunset","icon":"sunset","mode":"light","bg":["#FFF1E6","#FFE4E1"],"bg2":"#FFF8F2","card":"#FFFFFF","line":"#F3CDB8","text":"#3A1206","muted":"#87452E","accent":"#BE123C","accent2":"#C2410C","grad":["#FB923C","#F45D78"],"onAccent":"#2A0A02","ok":"#15803D","onOk":"#FFFFFF","warn":"#B45309","danger":"#B91C1C","tgrad":["#C2410C","#BE123C"],"bar":["#FBBF24","#FB923C","#F43F5E"],"toastBtn":"#FDBA74","edges":["#FB923C","#F43F5E","#FBBF24","#E879F9"],"confetti":["#FB923C","#F43F5E","#FBBF24","#E879F9","#FDE68A"],"meta":"#FFF1E6"},"forest":{"label":"Forest","icon":"tree","mode":"dark","bg":["#0B1F14","#0F2A1B"],"bg2":"#133322","card":"#163A27","line":"#2A5A3F","text":"#ECFDF3","muted":"#A7CDB6","accent":"#6EE7B7","accent2":"#FCD34D","grad":["#6EE7B7","#BEF264"],"onAccent":"#052E16","ok":"#C8F135","onOk":"#052E16","warn":"#FDBA74","danger":"#FCA5A5","tgrad":["#6EE7B7","#BEF264"],"bar":["#34D399","#BEF264"],"toastBtn":"#047857","edges":["#6EE7B7","#BEF264","#FCD34D","#5EEAD4","#FDBA74"],"confetti":["#6EE7B7","#BEF264","#FCD34D","#F0FDF4","#FDBA74"],"meta":"#0B1F14"},"berry":{"label":"Berry","icon":"berry","mode":"dark","bg":["#1F0A26","#2A0B36"],"bg2":"#2E1040","card":"#35134A","line":"#5B2A78","text":"#FCEFFF","muted":"#D4B0E6","accent":"#F472B6","accent2":"#C084FC","grad":["#F472B6","#C499FC"],"onAccent":"#1F0A26","ok":"#C8F135","onOk":"#1F0A26","warn":"#FDBA74","danger":"#FF9B9B","tgrad":["#F472B6","#C084FC"],"bar":["#F472B6","#C084FC"],"toastBtn":"#A21CAF","edges":["#F472B6","#C084FC","#C8F135","#FDBA74","#67E8F9"],"confetti":["#F472B6","#C084FC","#C8F135","#FDBA74","#FFFFFF"],"meta":"#1F0A26"},"neon":{"label":"Neon","icon":"bolt","mode":"dark","bg":["#000000","#05080C"],"bg2":"#0B0F12","card":"#0E1316","line":"#24323A","text":"#F2FFF0","muted":"#9FB3AE","accent":"#C8F135","accent2":"#22E3FF","grad":["#C8F135","#22E3FF"],"onAccent":"#050505","ok":"#C8F135","onOk":"#050505","warn":"#FFB547","danger":"#FF6B86","tgrad":["#C8F135","#22E3FF"],"bar":["#C8F135","#22E3FF"],"toastBtn":"#0A774A","edges":["#C8F135","#22E3FF","#8B5CF6","#FF5DA2"],"confetti":["#C8F135","#22E3FF","#8B5CF6","#FFFFFF"],"meta":"#000000"}},"ACCENTS":{"cyan":{"label":"Cyan","swatch":"#22E3FF","dark":{"accent":"#22E3FF","grad":["#22E3FF","#7DF9FF"]},"light":{"accent":"#0B6680","grad":["#0B6680","#155E75"]}},"violet":{"label":"Violet","swatch":"#8B5CF6","dark":{"accent":"#B39DFB","grad":["#B39DFB","#C4B5FD"]},"light":{"accent":"#6D28D9","grad":["#6D28D9","#5B21B6"]}},"lime":{"label":"Lime","swatch":"#C8F135","dark":{"accent":"#C8F135","grad":["#C8F135","#E4FF8A"]},"light":{"accent":"#0A774A","grad":["#0A774A","#09653F"]}},"pink":{"label":"Pink","swatch":"#FF5DA2","dark":{"accent":"#FF7AB8","grad":["#FF7AB8","#FFB3D6"]},"light":{"accent":"#BE185D","grad":["#BE185D","#9D174D"]}},"orange":{"label":"Orange","swatch":"#FF8A3D","dark":{"accent":"#FF9F43","grad":["#FF9F43","#FFC285"]},"light":{"accent":"#A8380A","grad":["#A8380A","#9A3412"]}},"yellow":{"label":"Yellow","swatch":"#FFD23F","dark":{"accent":"#FFD23F","grad":["#FFD23F","#FFE58A"]},"light":{"accent":"#8A5A00","grad":["#8A5A00","#713F12"]}},"teal":{"label":"Teal","swatch":"#2DD4BF","dark":{"accent":"#2DD4BF","grad":["#2DD4BF","#99F6E4"]},"light":{"accent":"#0C6A63","grad":["#0C6A63","#115E59"]}},"red":{"label":"Red","swatch":"#FF5C5C","dark":{"accent":"#FF8080","grad":["#FF8080","#FFB0B0"]},"light":{"accent":"#B91C1C","grad":["#B91C1C","#991B1B"]}},"rose":{"label":"Rose","swatch":"#FF6B8B","dark":{"accent":"#FF7391","grad":["#FF7391","#FFABBD"]},"light":{"accent":"#D1002D","grad":["#D1002D","#B20026"]}},"coral":{"label":"Coral","swatch":"#FF7F50","dark":{"accent":"#FF7F50","grad":["#FF7F50","#FFB296"]},"light":{"accent":"#C03400","grad":["#C03400","#A32C00"]}},"peach":{"label":"Peach","swatch":"#FFB38A","dark":{"accent":"#FFB38A","grad":["#FFB38A","#FFD1B9"]},"light":{"accent":"#B84000","grad":["#B84000","#9C3600"]}},"gold":{"label":"Gold","swatch":"#E6B422","dark":{"accent":"#E6B422","grad":["#E6B422","#F0D27A"]},"light":{"accent":"#82640F","grad":["#82640F","#6F550D"]}},"mint":{"label":"Mint","swatch":"#5EEAB0","dark":{"accent":"#5EEAB0","grad":["#5EEAB0","#9EF2D0"]},"light":{"accent":"#0F774C","grad":["#0F774C","#0D6541"]}},"sky":{"label":"Sky","swatch":"#5BC0FF","dark":{"accent":"#5BC0FF","grad":["#5BC0FF","#9DD9FF"]},"light":{"accent":"#006CAF","grad":["#006CAF","#005C95"]}},"navy":{"label":"Navy","swatch":"#2B4C9B","dark":{"accent":"#87A0DE","grad":["#87A0DE","#B7C6EB"]},"light":{"accent":"#2B4C9B","grad":["#2B4C9B","#254184"]}},"lavender":{"label":"Lavender","swatch":"#B8A1FF","dark":{"accent":"#B8A1FF","grad":["#B8A1FF","#D4C7FF"]},"light":{"accent":"#6B3BFF","grad":["#6B3BFF","#5B32D9"]}},"mauve":{"label":"Mauve","swatch":"#C38FB5","dark":{"accent":"#C491B6","grad":["#C491B6","#DCBDD3"]},"light":{"accent":"#955082","grad":["#955082","#7F446F"]}},"plum":{"label":"Plum","swatch":"#8E4585","dark":{"accent":"#C88DC1","grad":["#C88DC1","#DEBBDA"]},"light":{"accent":"#8E4585","grad":["#8E4585","#793B71"]}},"berry":{"label":"Berry","swatch":"#C2185B","dark":{"accent":"#EF7AA8","grad":["#EF7AA8","#F5AFCB"]},"light":{"accent":"#C2185B","grad":["#C2185B","#A5144D"]}},"burgundy":{"label":"Burgundy","swatch":"#8C1C3A","dark":{"accent":"#E6849E","grad":["#E6849E","#F0B5C5"]},"light":{"accent":"#8C1C3A","grad":["#8C1C3A","#771831"]}}},"ORDER":["day","night","kid","space","candy","ocean","sunset","forest","berry","neon"],"TICK":{"dark":"#C8F135","light":"#0E9F63"},"ACCENT_ON":{"dark":"#0B1120","light":"#FFFFFF"}}""",
        )!!
    }

    /**
     * A getter, so the THEMES entry is looked up in root again on every access rather than stored.
     */
    private val themes get() = o(root["THEMES"])!!

    /**
     * Also a getter, re-evaluated on each read of accents.
     */
    private val accents get() = o(root["ACCENTS"])!!

    val ORDER: List<String> by lazy { a(root["ORDER"])!!.map { it.toString() } }
    /**
     * Builds a new list on every read, with "system" ahead of the ten named themes in ORDER.
     */
    val KEYS: List<String> get() = listOf("system") + ORDER
    val ACCENT_KEYS: List<String> by lazy { accents.keys.toList() }
    /**
     * tokens and fitAccent read these two maps by mode; the JSON holds matching ACCENT_ON and TICK
     * entries that this code does not read.
     */
    private val ACCENT_ON = mapOf("dark" to "#0B1120", "light" to "#FFFFFF")
    private val TICK = mapOf("dark" to "#C8F135", "light" to "#0E9F63")
    /**
     * One swatch per accent in ACCENT_KEYS order, so index i of both lists refers to the same
     * accent.
     */
    val LIST_COLORS: List<String> by lazy {
        ACCENT_KEYS.map { o(accents[it])!!["swatch"].toString() }
    }

    /**
     * HEX accepts either letter case.
     */
    private val HEX = Regex("^#[0-9A-Fa-f]{6}$")
    /**
     * CUSTOM demands uppercase digits, so "custom:#ff0000" fails isCustom; customKey uppercases
     * for this reason.
     */
    private val CUSTOM = Regex("^custom:#[0-9A-F]{6}$")

    /** Human label for a theme key. */
    fun label(key: String): String =
        o(themes[key])?.get("label")?.toString() ?: "Auto"

    /** Accent display label. */
    fun accentLabel(k: String?): String? = when {
        // Preset keys are tried before the custom pattern, and a key that is neither yields null
        // rather than a fallback label.
        k == null -> null
        accents[k] != null -> o(accents[k])!!["label"].toString()
        isCustom(k) -> "Custom"
        else -> null
    }

    fun accentSwatch(k: String): String? = o(accents[k])?.get("swatch")?.toString()
    fun isCustom(k: String?): Boolean = k != null && CUSTOM.matches(k)
    /**
     * substring(7) drops the seven characters of "custom:", so "custom:#1A2B3C" yields "#1A2B3C".
     */
    fun customHex(k: String?): String? = if (isCustom(k)) k!!.substring(7) else null

    /**
     * Normalises loose input into a custom key: "abc", "#abc" and "custom:#ABC" all become
     * "custom:#AABBCC". Null, or anything that is not three or six hex digits, gives null.
     */
    fun customKey(hex: String?): String? {
        var s = (hex ?: "").trim().replace(Regex("^custom:", RegexOption.IGNORE_CASE), "")
        if (!s.startsWith("#")) s = "#$s"
        // Shorthand doubles each digit, so "#1f8" becomes "#11ff88" before the six-digit check.
        if (s.matches(Regex("^#[0-9A-Fa-f]{3}$"))) {
            s = "#" + s.drop(1).map { "$it$it" }.joinToString("")
        }
        return if (HEX.matches(s)) "custom:${s.uppercase()}" else null
    }

    // ---- color math ----------------------------------------------------
    fun rgbOf(hex: String): List<Int> = listOf(1, 3, 5).map { hex.substring(it, it + 2).toInt(16) }

    /**
     * Each channel is rounded half up, clamped to 0..255 and written as two uppercase hex digits:
     * 127.5 becomes 128, "80", while -3.0 and 300.0 clamp to "00" and "FF".
     */
    fun hexOf(rgb: List<Double>): String =
        "#" + rgb.joinToString("") {
            Math.max(0, Math.min(255, jsRound(it))).toString(16).padStart(2, '0')
        }.uppercase()

    /** rounds halves up, like JavaScript's Math.round */
    private fun jsRound(d: Double): Int = floor(d + 0.5).toInt()

    /**
     * Relative luminance as in WCAG: channels are linearised from sRGB, then weighted most heavily
     * toward green; "#FFFFFF" gives 1.0 and "#000000" gives 0.0.
     */
    fun lum(hex: String): Double {
        val c = rgbOf(hex).map { it / 255.0 }
            .map { if (it <= 0.04045) it / 12.92 else Math.pow((it + .055) / 1.055, 2.4) }
        return .2126 * c[0] + .7152 * c[1] + .0722 * c[2]
    }

    /**
     * Contrast ratio, independent of argument order, running from 1.0 for equal colors to 21.0 for
     * black against white: (1.0 + .05) / (0 + .05).
     */
    fun ratio(a: String, b: String): Double {
        val hi = Math.max(lum(a), lum(b))
        val lo = Math.min(lum(a), lum(b))
        return (hi + .05) / (lo + .05)
    }

    /**
     * Linear blend per channel, where w = 0 returns a and w = 1 returns b. Blending "#000000"
     * toward "#FFFFFF" at 0.4 gives 255 * 0.4 = 102 per channel, "#666666".
     */
    fun mix(a: String, b: String, w: Double): String {
        val A = rgbOf(a)
        val B = rgbOf(b)
        return hexOf(A.indices.map { A[it].toDouble() + (B[it] - A[it]) * w })
    }

    /**
     * Returns hue in degrees from 0 up to but not including 360, with saturation and lightness in
     * 0..1. "#FF0000" gives mx 1, mn 0, l 0.5, c 1, s 1 and hue 0.
     */
    fun toHsl(hex: String): Triple<Double, Double, Double> {
        val (r, g, b) = rgbOf(hex).map { it / 255.0 }
        val mx = maxOf(r, g, b)
        val mn = minOf(r, g, b)
        val l = (mx + mn) / 2
        val c = mx - mn
        // Greys have no hue, so hue and saturation are reported as 0 and the division by c below
        // is never reached with c at zero.
        if (c == 0.0) return Triple(0.0, 0.0, l)
        val s = c / (1 - Math.abs(2 * l - 1))
        // The sector depends on which channel is largest; the +6 and % 6 keep the red case from
        // going negative when b exceeds g.
        val hp = when (mx) {
            r -> ((g - b) / c + 6) % 6
            g -> (b - r) / c + 2
            else -> (r - g) / c + 4
        }
        return Triple(hp * 60, minOf(1.0, s), l)
    }

    /**
     * Inverse of toHsl through chroma c, second component x and offset m. (0, 1, 0.5) gives c 1, x
     * 0 and m 0, so "#FF0000".
     */
    fun fromHsl(h0: Double, s: Double, l: Double): String {
        // Brings any hue into 0 up to 360, so -30 becomes 330 and 370 becomes 10.
        val h = ((h0 % 360) + 360) % 360
        val c = (1 - Math.abs(2 * l - 1)) * s
        val x = c * (1 - Math.abs((h / 60) % 2 - 1))
        val m = l - c / 2
        // Each 60-degree sector places c and x in a different pair of channels.
        val (r1, g1, b1) = when {
            h < 60 -> Triple(c, x, 0.0)
            h < 120 -> Triple(x, c, 0.0)
            h < 180 -> Triple(0.0, c, x)
            h < 240 -> Triple(0.0, x, c)
            h < 300 -> Triple(x, 0.0, c)
            else -> Triple(c, 0.0, x)
        }
        // Adding m lifts all channels to the target lightness; hexOf then rounds and clamps.
        return hexOf(listOf(r1, g1, b1).map { (it + m) * 255 })
    }

    /**
     * shifts a pick's lightness in small steps until it clears 4.5:1 against every surface
     * and against the on-accent color; after 200 steps the last candidate is returned
     */
    fun fitAccent(hex: String, mode: String, surfaces: List<String>): String {
        // A mode other than "light" or "dark" takes the dark on-accent color, and the stepping
        // below brightens for every mode except "light".
        val accentOn = ACCENT_ON[mode] ?: ACCENT_ON["dark"]!!
        // A candidate must clear 4.5 against each surface and also against the text drawn on the
        // accent.
        val okFor: (String) -> Boolean = { c ->
            surfaces.all { ratio(c, it) >= 4.5 } && ratio(accentOn, c) >= 4.5
        }
        var cand = hex.uppercase()
        if (okFor(cand)) return cand
        // HSL comes from the original pick, so every step keeps its hue and saturation and changes
        // only lightness.
        val (h, s, l) = toHsl(hex)
        for (i in 1..200) {
            // Lightness moves 0.005 per step, darker in light mode and lighter otherwise. 200
            // steps span the whole 0..1 range, so the last step always sits at the clamped
            // extreme.
            cand = fromHsl(h, s, Math.max(0.0, Math.min(1.0, l + (if (mode == "light") -i else i) * 0.005)))
            if (okFor(cand)) return cand
        }
        // Reached only if no step passed: the result is then "#000000" in light mode and "#FFFFFF"
        // otherwise, since lightness 0 or 1 leaves no chroma.
        return cand
    }

    /** derives an accent and its two-stop gradient from any picked color */
    fun variantFrom(hex: String, mode: String, surfaces: List<String>): Pair<String, List<String>> {
        val a = fitAccent(hex, mode, surfaces)
        // The second stop moves the fitted accent 15% toward black in light mode or 40% toward
        // white otherwise. In dark mode, "#808080" gives 128 + 127 * 0.4 = 178.8, which rounds to
        // 179, "#B3B3B3".
        val g = mix(a, if (mode == "light") "#000000" else "#FFFFFF", if (mode == "light") 0.15 else 0.40)
        return a to listOf(a, g)
    }

    /** widest per-channel delta */
    fun colorShift(a: String, b: String): Int {
        // The largest absolute channel difference, from 0 to 255; "#102030" against "#1A2030"
        // gives 26 - 16 = 10.
        val B = rgbOf(b)
        return rgbOf(a).mapIndexed { i, v -> Math.abs(v - B[i]) }.max()
    }

    /** hex -> edge color that clears 3:1 against the theme's surfaces, or null */
    fun listEdge(hex: String?, key: String): String? {
        // Anything not exactly "#RRGGBB" yields null, including shorthand and custom: keys.
        if (hex == null || !HEX.matches(hex)) return null
        // An unknown theme key falls back to the night palette.
        val cur = o(themes[key]) ?: o(themes["night"])!!
        // Both background stops, the card and bg2 are the surfaces an edge has to stand out from.
        val surfaces = strs(cur["bg"]) + cur["card"].toString() + cur["bg2"].toString()
        // The bar is 3:1 here, lower than fitAccent's 4.5, and there is no on-accent check.
        val okFor: (String) -> Boolean = { c -> surfaces.all { ratio(c, it) >= 3.0 } }
        var cand = hex.uppercase()
        if (okFor(cand)) return cand
        val (h, s, l) = toHsl(cand)
        for (i in 1..200) {
            // Same stepping as fitAccent, with the direction taken from the theme's mode; if
            // nothing passes, the result ends at black for light themes and white otherwise.
            cand = fromHsl(h, s, Math.max(0.0, Math.min(1.0, l + (if (cur["mode"] == "light") -i else i) * 0.005)))
            if (okFor(cand)) return cand
        }
        return cand
    }

    /**
     * Converts each element of an array field with toString.
     */
    private fun strs(v: Any?): List<String> = a(v)!!.map { it.toString() }

    /**
     * Resolves a theme key and an accent key into the full token set.
     * systemDark picks night or day for a missing or 'system' key.
     */
    fun tokens(key0: String?, accentKey: String?, systemDark: Boolean = true): ThemeTokens {
        // Null or "system" picks night or day from systemDark. Any other key missing from THEMES
        // goes to night regardless, so tokens("nope", null, false) is night while tokens(null,
        // null, false) is day.
        val key = when {
            key0 == null || key0 == "system" || themes[key0] == null ->
                if (key0 != null && key0 != "system") "night" else if (systemDark) "night" else "day"
            else -> key0
        }
        // After resolution the key always names an existing theme.
        val t0 = o(themes[key])!!
        val accKey = accentKey
        // A preset accent is read by the theme's mode, so "pink" on the dark kid theme gives
        // "#FF7AB8" and on day gives "#BE185D".
        val ac = if (accKey != null) o(o(accents[accKey])?.get(t0["mode"].toString()))
        else null

        // These start as the theme's own colors, and the branches below replace them when an
        // accent key applies.
        var accent = t0["accent"].toString()
        var grad: List<String> = strs(t0["grad"])
        var onAccent = t0["onAccent"].toString()
        var tgrad: List<String> = strs(t0["tgrad"])
        var appliedAccent = accKey
        // Preset names win over the custom pattern. An accent key that matches neither leaves the
        // theme defaults in place.
        if (ac != null) {
            accent = ac["accent"].toString()
            grad = strs(ac["grad"])
            // Once an accent applies, on-accent text comes from the mode map instead of the theme;
            // it is the same color fitAccent checks against.
            onAccent = ACCENT_ON[t0["mode"].toString()]!!
            // Dark themes reuse the accent gradient for tgrad, while light themes build it from
            // the accent and the gradient's second stop.
            tgrad = if (t0["mode"].toString() == "dark") grad else listOf(accent, grad[1])
        } else if (accKey != null && isCustom(accKey)) {
            // The custom color is fitted to this theme's two background stops, card and bg2, the
            // same surfaces listEdge uses.
            val surfaces = strs(t0["bg"]) + t0["card"].toString() + t0["bg2"].toString()
            // customHex cannot return null here, because isCustom passed in the branch condition.
            val (a, g) = variantFrom(customHex(accKey)!!, t0["mode"].toString(), surfaces)
            accent = a
            grad = g
            onAccent = ACCENT_ON[t0["mode"].toString()]!!
            tgrad = if (t0["mode"].toString() == "dark") grad else listOf(accent, grad[1])
        } else {
            // Clearing the echoed key lets callers see null whenever the requested accent was not
            // applied.
            appliedAccent = null
        }

        // accent2, ok, warn, danger and the other non-accent colors always come from the theme
        // whichever accent applies, and tick depends on mode alone.
        return ThemeTokens(
            kid = truthy(t0["kid"]),
            key = key,
            label = t0["label"].toString(),
            mode = t0["mode"].toString(),
            bg = strs(t0["bg"]),
            bg2 = t0["bg2"].toString(),
            card = t0["card"].toString(),
            line = t0["line"].toString(),
            text = t0["text"].toString(),
            muted = t0["muted"].toString(),
            accent = accent,
            accent2 = t0["accent2"].toString(),
            grad = grad,
            onAccent = onAccent,
            ok = t0["ok"].toString(),
            onOk = t0["onOk"].toString(),
            warn = t0["warn"].toString(),
            danger = t0["danger"].toString(),
            tgrad = tgrad,
            bar = strs(t0["bar"]),
            edges = strs(t0["edges"]),
            confetti = strs(t0["confetti"]),
            tick = TICK[t0["mode"].toString()]!!,
            accentKey = appliedAccent,
        )
    }
}

/** Rounds to the nearest Int. */
private fun Double.r(): Int = roundToInt()
