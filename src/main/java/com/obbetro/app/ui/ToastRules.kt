package com.obbetro.app.ui

import androidx.compose.material3.SnackbarDuration
import kotlin.math.abs
import kotlin.ranges.coerceIn

/** Regole dei toast: durate e swipe-to-dismiss. */
object ToastRules {
    const val SWIPE_SHARE = 0.35f // quota di larghezza che congeda da sola
    const val FLING_DP_S = 1000f // velocità (dp/s) che conta come "lanciata"
    const val LONG_MS = 10_000L
    const val SHORT_MS = 4_000L

    /** true = il toast esce: trascinamento oltre [SWIPE_SHARE] della larghezza,
     * oppure lancio veloce nello stesso verso del trascinamento (o con
     * trascinamento sotto gli 8dp). */
    fun dismisses(
        offset: Float,
        velocity: Float,
        width: Float,
        density: Float = 1f,
    ): Boolean {
        if (width <= 0f) return false
        // With width 400, a drag of 140 dismisses.
        if (abs(offset) >= width * SWIPE_SHARE) return true
        return abs(velocity) >= FLING_DP_S * density &&
            (abs(offset) < 8f * density || (offset > 0) == (velocity > 0))
    }

    /** Dissolvenza col trascinamento. */
    fun alpha(offset: Float, width: Float): Float =
        if (width <= 0f) 1f else (1f - abs(offset) / width).coerceIn(0.15f, 1f)

    /** Dove vola fuori il toast. */
    fun flyTo(offset: Float, velocity: Float, width: Float): Float =
        if ((if (abs(offset) >= 8f) offset else velocity) < 0f) -width * 1.1f else width * 1.1f

    /** Durate dei toast; Indefinite resta senza timeout. */
    fun durationMs(d: SnackbarDuration): Long? =
        when (d) {
            SnackbarDuration.Short -> SHORT_MS
            SnackbarDuration.Long -> LONG_MS
            SnackbarDuration.Indefinite -> null
        }
}
