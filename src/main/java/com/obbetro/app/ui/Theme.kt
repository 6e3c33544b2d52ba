package com.obbetro.app.ui

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Typography
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import com.obbetro.shared.Themes
import java.util.HashMap

/** CompositionLocal carrying the active resolved palette. */
val LocalPalette = staticCompositionLocalOf { Palette(Themes.tokens("night", null)) }

/** Compose Color from a token string such as "#RRGGBB". */
fun hex(s: String): Color = Color(android.graphics.Color.parseColor(s))

/**
 * The house corner shape for a given cut: a square chamfer normally, or a `RoundedCornerShape`
 * sized by [LoopShapes] while the loop design is on.
 * Shapes are memoized per corner size so repeated calls reuse the same instance.
 */
private val classicCuts = HashMap<Float, ChamferShape>()
/**
 * Two caches keyed by the cut's dp value, kept apart so switching the loop design returns the
 * other style's shape instead of a stale one.
 */
private val loopRound = HashMap<Float, androidx.compose.ui.graphics.Shape>()

/**
 * The loop flag is read on each call, so a shape a caller already holds keeps its old style after
 * the design changes.
 */
fun Chamfer(cut: Dp): androidx.compose.ui.graphics.Shape =
    if (Design.loop.value) loopRound.getOrPut(cut.value) { RoundedCornerShape(LoopShapes.forCut(cut)) }
    else classicCuts.getOrPut(cut.value) { ChamferShape(cut) }

/** Shorthands for the common corner cuts. */
val chamfer6 get() = Chamfer(6.dp)
/**
 * These are getters, not stored values, so each access follows the current design.
 */
val chamfer7 get() = Chamfer(7.dp)
val chamfer12 get() = Chamfer(12.dp)
@get:JvmName("getChamfer6Alias") val Chamfer6 get() = chamfer6
@get:JvmName("getChamfer7Alias") val Chamfer7 get() = chamfer7
@get:JvmName("getChamfer12Alias") val Chamfer12 get() = chamfer12

/** The same local under the lower-case name some screens use. */
@get:JvmName("getLocalPaletteAlias") val localPalette get() = LocalPalette

/** Monospace face for the terminal-style titles and labels. */
val MonoFont = FontFamily.Monospace
val MonoFamily get() = MonoFont

/** CompositionLocal carrying the sticker link-sync state. */
val LocalSync = compositionLocalOf { SyncState() }

/**
 * MaterialTheme derived 1:1 from the resolved tokens: bg→background, card→surface,
 * accent→primary.
 */
@Composable
fun AtTheme(themeKey: String = "system", accent: String? = null, content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    // Keyed on the system dark flag as well, so a "system" theme re-resolves when the device
    // switches modes.
    val palette = remember(themeKey, accent, dark) { Palette(Themes.tokens(themeKey, accent, dark)) }

    // Status and navigation bar icon style follows theme.
    val view = LocalView.current
    // Previews have no Activity window, so the bar styling is skipped there.
    if (!view.isInEditMode) {
        SideEffect {
            (view.context as? Activity)?.window?.let { window ->
                WindowCompat.getInsetsController(window, view).apply {
                    // A light palette gets dark bar icons; this follows the resolved palette, not
                    // the system mode.
                    isAppearanceLightStatusBars = !palette.dark
                    isAppearanceLightNavigationBars = !palette.dark
                }
            }
        }
    }

    // Uses palette.dark rather than `dark`, because an explicit theme key can differ from the
    // system mode.
    val colorScheme = if (palette.dark) {
        darkColorScheme(
            primary = palette.accent,
            onPrimary = palette.onAccent,
            inversePrimary = palette.accent,
            background = palette.bg,
            onBackground = palette.text,
            surface = palette.card,
            onSurface = palette.text,
            onSurfaceVariant = palette.muted,
            inverseSurface = palette.text,
            inverseOnSurface = palette.bg,
            error = palette.danger,
            outline = palette.line,
            surfaceContainer = palette.bg2,
            surfaceContainerHigh = palette.bg2,
        )
    } else {
        lightColorScheme(
            primary = palette.accent,
            onPrimary = palette.onAccent,
            inversePrimary = palette.accent,
            background = palette.bg,
            onBackground = palette.text,
            surface = palette.card,
            onSurface = palette.text,
            onSurfaceVariant = palette.muted,
            inverseSurface = palette.text,
            inverseOnSurface = palette.bg,
            error = palette.danger,
            outline = palette.line,
            surfaceContainer = palette.bg2,
            surfaceContainerHigh = palette.bg2,
        )
    }

    // Kid mode keeps the default typography even while the loop design is on.
    val typography = if (Design.loop.value && !Design.kid.value) LoopType.typography else Typography()

    CompositionLocalProvider(LocalPalette provides palette) {
        MaterialTheme(colorScheme = colorScheme, typography = typography, content = content)
    }
}
