/*
 * Maps icon names to 24-unit line icons and turns each one into an ImageVector the first time it
 * is asked for, keeping the result for later calls. PATHS holds, per name, the stroke path strings
 * and the top-left corners of small filled squares. of() resolves the name, falling back to
 * "folder", then draws the strokes black and unfilled and the squares black and filled. NAMES
 * supplies the spoken label for each key in the icon picker. The cache is a plain HashMap shared
 * by every caller of of().
 */
package com.obbetro.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/** The line icons for custom types. Any unknown name falls back to a folder.
 * Converted to ImageVectors once and cached so a card never rebuilds a path. */
object TypeIcons {

    /** paths: stroke `path` strings plus little filled squares (cart wheels,
     * truck wheels) drawn as separate filled paths. */
    val PATHS: Map<String, Pair<List<String>, List<Pair<Float, Float>>>> = linkedMapOf(
        "cart" to (listOf("M3 4h2l2.4 11h11.2L21 7H6.2") to listOf(8f to 18f, 16f to 18f)),
        "check" to (listOf("M4 12l5 5L20 6") to emptyList()),
        "repeat" to (listOf("M4 9h13l-3-3M20 15H7l3 3") to emptyList()),
        "bag" to (listOf("M5 8h14l-1 13H6zM9 8V5h6v3") to emptyList()),
        "wrench" to (listOf("M14 4l-3 3 2 2 3-3 4 1-2 4-4 1-8 8-3-3 8-8 1-4z") to emptyList()),
        "folder" to (listOf("M3 6h7l2 2h9v12H3z") to emptyList()),
        "gift" to (listOf("M4 10h16v11H4zM2 7h20v3H2zM12 7v14") to emptyList()),
        "plane" to (listOf("M2 12l20-8-6 17-4-7z") to emptyList()),
        "house" to (listOf("M3 11l9-7 9 7v10H3zM10 21v-6h4v6") to emptyList()),
        "book" to (listOf("M4 4h7v16H4zM13 4h7v16h-7") to emptyList()),
        "star" to (listOf("M12 3l2.6 6 6.4.5-5 4.2 1.6 6.3L12 16.6 6.4 20l1.6-6.3-5-4.2 6.4-.5z") to emptyList()),
        "truck" to (listOf("M2 6h12v10H2zM14 10h4l4 4v2h-8z") to listOf(5f to 16f, 16f to 16f)),
    )

    /**
     * The keys match the PATHS keys one for one. The picker calls getValue on each PATHS key, so a
     * key added to PATHS without a label here would throw there.
     */
    val NAMES = mapOf(
        "cart" to "Cart", "check" to "Check", "repeat" to "Repeat",
        "bag" to "Bag", "wrench" to "Wrench", "folder" to "Folder",
        "gift" to "Gift", "plane" to "Plane", "house" to "House",
        "book" to "Book", "star" to "Star", "truck" to "Truck",
    )

    /**
     * Keyed by the resolved name, so every unknown or null name shares the single "folder" entry.
     */
    private val cache = HashMap<String, ImageVector>()

    /** Returns the stroke icon for [name], built once and cached. */
    fun of(name: String?): ImageVector {
        // For example, of("boat") and of(null) both resolve to "folder" and return the same cached
        // vector.
        val n = if (name != null && PATHS.containsKey(name)) name else "folder"
        return cache.getOrPut(n) {
            // getValue cannot fail here, because n is either a checked PATHS key or "folder".
            val (strokes, fills) = PATHS.getValue(n)
            // A 24dp default size over a 24 by 24 viewport, so one path unit is one dp at the
            // default size.
            ImageVector.Builder(
                "type-$n", 24.dp, 24.dp, 24f, 24f,
            ).apply {
                for (d in strokes) {
                    addPath(
                        pathData = PathParser().parsePathString(d).toNodes(),
                        fill = null,
                        stroke = SolidColor(Color.Black),
                        strokeLineWidth = if (n == "check") 2.4f else 2f,
                    )
                }
                // Each pair is the top-left corner of a 3 by 3 filled square. For example, the
                // cart's (8, 18) covers x 8 to 11 and y 18 to 21.
                for ((cx, cy) in fills) {
                    addPath(
                        pathData = PathBuilder().apply {
                            moveTo(cx, cy)
                            horizontalLineToRelative(3f)
                            verticalLineToRelative(3f)
                            horizontalLineToRelative(-3f)
                            close()
                        }.nodes,
                        fill = SolidColor(Color.Black),
                    )
                }
            }.build()
        }
    }
}
