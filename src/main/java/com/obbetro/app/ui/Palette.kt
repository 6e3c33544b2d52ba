package com.obbetro.app.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import com.obbetro.shared.Brand
import com.obbetro.shared.ThemeTokens

// Colors and brushes resolved from the themed tokens so screens read one consistent color set.
class Palette(val t: ThemeTokens) {
    /**
     * Only the first bg stop is the flat background; it throws if the token list is empty.
     */
    val bg = hex(t.bg[0]); val bg2 = hex(t.bg2)
    val card = hex(t.card); val line = hex(t.line); val text = hex(t.text)
    // muted / accent / ok / warn / danger / tickText are used as text or icon colors, so they are
    // lifted to readable on the page/card; accent2 / tick / onAccent stay raw.
    val muted = readable(t.muted); val accent = readable(t.accent); val accent2 = hex(t.accent2)
    /**
     * tickText is the lifted copy for text; the tick below stays raw for fills.
     */
    val ok = readable(t.ok); val warn = readable(t.warn); val danger = readable(t.danger); val tickText = readable(t.tick)
    // Solid accent fill: a fill, never body text, so not lifted; onAccentFill is its matching on-colour.
    val accentFill = hex(t.accent); val onAccentFill = hex(Brand.onSolid(t.accent))
    val onAccent = hex(t.onAccent); val tick = hex(t.tick)
    // Gradient from the token stops; only ever a fill, so the raw stops are used.
    val grad = Brush.linearGradient(t.grad.map { hex(it) })
    // Top-to-bottom page-background gradient from the bg stops (raw, no lift).
    val bgBrush = Brush.verticalGradient(t.bg.map { hex(it) })
    // Brand cyan for the current mode, lifted to readable.
    val cyan = readable(Brand.cyan(t.dark)); val ink = hex("#0B1120")
    // The brand-lockup fill: tick -> cyan.
    val brand = Brush.horizontalGradient(listOf(hex(t.tick), hex(Brand.cyan(true))))
    /** Lift a subdued token to readable on the page/card for text + icons, via the shared Brand derivation. */
    private fun readable(c: String) = hex(Brand.readable(c, t))

    /**
     * Getters re-read Design.loop on every access; cta and onCta switch on the same flag so the
     * label colour always matches its fill.
     */
    val cta: Brush get() = if (Design.loop.value) SolidColor(accentFill) else grad
    val onCta: Color get() = if (Design.loop.value) onAccentFill else onAccent

    val dark: Boolean get() = t.dark

    // Other names screens read for the same tokens.
    val surface get() = card; val border get() = line; val edge get() = line; val bgSolid get() = bg
    val insetBg get() = bg2; val wash2 get() = bg2; val chipOff get() = bg2
    val textPrimary get() = text; val bg2Fg get() = text
    val mute get() = muted; val inkMuted get() = muted; val inkSub get() = muted; val textDim get() = muted
    val textMuted get() = muted; val textSecondary get() = muted; val text_2 get() = muted; val fg3 get() = muted
    val green get() = ok; val amber get() = warn; val err get() = danger; val error get() = danger; val red get() = danger
    val accentSoft get() = accent.copy(alpha = 0.12f)

    /** Per-kind colour from the shared Brand derivation, lifted to readable; null if the kind has none. */
    fun kind(k: String): Color? { val c = Brand.kind(k, t.dark); return if (c != null) readable(c) else null }
}

/** A list's own colour, else its kind's colour, else the accent. */
fun listColor(l: Map<*, *>?, p: Palette): Color =
    runCatching { hex(l?.get("color") as String) }.getOrNull() ?: kindColor(l?.get("kind")?.toString() ?: "", p)

/** A list kind's colour, else the accent. */
fun kindColor(kind: String, p: Palette): Color = p.kind(kind) ?: p.accent
