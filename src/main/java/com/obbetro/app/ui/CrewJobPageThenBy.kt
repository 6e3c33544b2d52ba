/*
 * Delegates to the wrapped comparator and breaks ties by the name W gives each triple's first
 * component.
 */
package com.obbetro.app.ui

import kotlin.comparisons.compareValues

private class CrewJobPageThenBy<T>(
    private val thenBy: Comparator<Triple<*, *, *>>,
    private val W: Map<Long?, Map<String, Any?>>
) : Comparator<Triple<*, *, *>> {
    override fun compare(a: Triple<*, *, *>, b: Triple<*, *, *>): Int {
        val primary = thenBy.compare(a, b)
        if (primary != 0) return primary
        // A missing worker or name compares as the text "null".
        return compareValues(W[a.first]?.get("name").toString(), W[b.first]?.get("name").toString())
    }
}
