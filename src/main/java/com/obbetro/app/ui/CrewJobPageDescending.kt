/*
 * Orders triples by their third component, largest first, with null thirds sorted last; any other
 * third must be Comparable, or the cast fails.
 */
package com.obbetro.app.ui

import kotlin.comparisons.compareValues

private class CrewJobPageDescending<T> : Comparator<Triple<*, *, *>> {
    override fun compare(a: Triple<*, *, *>, b: Triple<*, *, *>): Int = compareValues(b.third as Comparable<*>?, a.third as Comparable<*>?)
}
