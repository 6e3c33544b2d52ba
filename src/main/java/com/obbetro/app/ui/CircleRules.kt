package com.obbetro.app.ui

/**
 * The chip grid maths, kept pure so it can be unit-tested.
 */
object CircleRules {
    /**
     * With these defaults a 300dp width gives (300 - 36) / 7 = 37 per chip; narrow widths clamp to
     * 32.
     */
    const val COLS = 7
    const val GAP = 6
    const val CHIP = 40
    const val MIN_CHIP = 32
    const val BADGE = 24
    const val BADGE_BIG = 30

    /** Chip size derived from the available width, kept inside [MIN_CHIP .. CHIP]. */
    fun chip(widthDp: Float, cols: Int = COLS, gap: Int = GAP): Int =
        (((widthDp - (cols - 1) * gap) / cols).toInt()).coerceIn(MIN_CHIP, CHIP)

    /** The badge grows when its text is longer than two characters. */
    fun badge(text: String): Int = if (text.length <= 2) BADGE else BADGE_BIG

    /** Counts above 999 are shown as "999+"; a missing count is shown as 0. */
    fun badgeText(n: Long?): String =
        if ((n ?: 0) > 999) "999+" else "${n ?: 0}"

    /** The badge font steps down when its text is longer than two characters. */
    fun badgeFont(text: String): Int = if (text.length <= 2) 11 else 9

    /** A horizontal span is span chips plus the gaps between them. */
    fun span(chip: Int, span: Int, gap: Int = GAP): Int = span * chip + (span - 1) * gap

    /**
     * Splits [count] cells into rows of [cols]. The flag is true when a [tailSpan]-wide item
     * fits into the free cells of the last row.
     */
    fun rows(count: Int, cols: Int = COLS, tailSpan: Int = 0): Pair<List<List<Int>>, Boolean> {
        // Only the last row can be short: 10 cells give rows of 7 and 3, leaving 4 free.
        val rows = (0 until count).chunked(cols)
        val freeInTail = if (rows.isEmpty()) 0 else cols - rows.last().size
        // An empty grid or a zero tailSpan never collapses.
        val collapsed = tailSpan > 0 && rows.isNotEmpty() && freeInTail >= tailSpan
        return rows to collapsed
    }
}
