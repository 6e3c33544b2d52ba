package com.obbetro.app.ui

/** How a row of buttons is laid out across the available width. */
object BtnRowRules {
    /** Columns for buttons of measured widths: as many of the widest button
     *  as fit in [width], between 1 and the number of buttons. */
    fun cols(natural: List<Int>, width: Int, gap: Int): Int =
        if (natural.isEmpty()) {
            // Never 0, even with no buttons.
            1
        } else {
            ((width + gap) / (natural.max().coerceAtLeast(1) + gap)).coerceIn(1, natural.size)
        }

    /** Rows of buttons as (index, width) pairs. If every button fits an equal
     *  share, they all go in one row with that width; otherwise rows are
     *  filled in order until the next button would overflow, and each row is
     *  then spread over the full width. */
    fun lines(natural: List<Int>, width: Int, gap: Int): List<List<Pair<Int, Int>>> {
        if (natural.isEmpty()) {
            return emptyList()
        }
        // Example: width 300, gap 10 and three buttons give (300 - 20) / 3 = 93 each.
        val even = (width - (natural.size - 1) * gap) / natural.size
        if (natural.all { it <= even }) {
            return listOf(natural.indices.map { it to even })
        }
        val rows = ArrayList<List<Pair<Int, Int>>>()
        var cur = ArrayList<Int>()
        var curW = 0
        for ((i) in natural.withIndex()) {
            // Capped at width so an oversized button still fits alone on a row.
            val w = minOf(natural[i], width)
            val nextW = if (cur.isEmpty()) {
                w
            } else {
                curW + gap + w
            }
            if (cur.isNotEmpty() && nextW > width) {
                rows.add(spread(cur, natural, width, gap))
                cur = ArrayList()
                curW = 0
            }
            // Recomputed after a possible wrap, since nextW was summed onto the old row.
            curW = if (cur.isEmpty()) {
                w
            } else {
                curW + gap + w
            }
            cur.add(i)
        }
        if (cur.isNotEmpty()) {
            rows.add(spread(cur, natural, width, gap))
        }
        return rows
    }

    /** Widths for one row: equal shares if every button fits one, otherwise
     *  each button's own width plus an equal part of the leftover space. */
    private fun spread(idx: List<Int>, natural: List<Int>, width: Int, gap: Int): List<Pair<Int, Int>> {
        val span = width - gap * (idx.size - 1)
        val even = span / idx.size
        if (idx.all { natural[it] <= even }) {
            return idx.map { it to even }
        }
        val widths = idx.map { minOf(natural[it], width) }
        val slack = span - widths.sum()
        // Example: span 300 with widths 120 and 100 gives slack 80, so 160 and 140; an odd
        // remainder pixel is left unused.
        val bump = slack.coerceAtLeast(0) / idx.size
        return idx.mapIndexed { k, i -> i to (widths[k] + bump) }
    }
}
