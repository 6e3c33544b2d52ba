package com.obbetro.app.ui

/** Orders scored refs by score, highest first. */
class ScoredRefScoreDescending : Comparator<ScoredRef> {
    /**
     * b comes before a, so the order is reversed; NaN counts as greatest and comes first.
     */
    override fun compare(
        a: ScoredRef,
        b: ScoredRef,
    ): Int = compareValues(b.score, a.score)
}
