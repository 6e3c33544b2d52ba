/*
 * Orders rows by at, latest first, by comparing b's value against a's.
 */
package com.obbetro.app.ui

/** Latest [CdRules.Row] time first. */
class AtDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as CdRules.Row).n.at, (a as CdRules.Row).n.at)
}
