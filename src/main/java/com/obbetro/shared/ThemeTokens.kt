/*
 * Groups one theme's string tokens and string lists under a key and label, plus a mode string that
 * drives the derived dark flag.
 */
package com.obbetro.shared

data class ThemeTokens(
    val key: String,
    val label: String,
    val mode: String,
    val kid: Boolean,
    val bg: List<String>,
    val bg2: String,
    val card: String,
    val line: String,
    val text: String,
    val muted: String,
    val accent: String,
    val accent2: String,
    val grad: List<String>,
    val onAccent: String,
    val ok: String,
    val onOk: String,
    val warn: String,
    val danger: String,
    val tgrad: List<String>,
    val bar: List<String>,
    val edges: List<String>,
    val confetti: List<String>,
    val tick: String,
    val accentKey: String?,
) {
    /**
     * True only when mode is exactly "dark"; any other value, including different letter case,
     * reads as not dark.
     */
    val dark: Boolean get() = mode == "dark"
}
