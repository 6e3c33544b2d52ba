package com.obbetro.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/** Compose glue over [CdRules.Kind] visual data: caches a runtime
 *  [ImageVector] per kind, stroked from the kind's path data, plus the
 *  theme-picked accent. */
object CdKindUi {
    /**
     * Keyed by kind key: the first icon built for a key is reused for any later kind with that
     * key.
     */
    private val cache = HashMap<String, ImageVector>()

    fun icon(k: CdRules.Kind): ImageVector = cache.getOrPut(k.key) {
        // The 24×24 viewport matches the 24dp size, so path units map one to one to dp; stroke
        // only, no fill.
        ImageVector.Builder("cd-" + k.key, 24.dp, 24.dp, 24f, 24f)
            .addPath(
                pathData = PathParser().parsePathString(k.icon).toNodes(),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 1.8f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
            .build()
    }

    /**
     * Dark theme takes accent, light takes accentDay.
     */
    fun accent(k: CdRules.Kind, dark: Boolean): Color =
        Color(if (dark) k.accent else k.accentDay)
}
