package com.obbetro.app.ui

/** Swipe-to-reveal thresholds. */
object SwipeRules {
    const val ACTION_DP = 76
    const val EDGE_DP = 24
    const val FULL = 0.6f
    const val TICK = 0.35f

    /** End-of-drag settle: a swipe past FULL of the width returns -1; else it settles
     *  at -tray if dragged past half of the tray, otherwise at 0. */
    fun settle(offset: Float, width: Float, tray: Float): Float {
        // A width of 0 skips the full-swipe check, so an unmeasured row never returns -1.
        if (width > 0f && -offset > width * FULL) return -1f
        return if (-offset > tray / 2) -tray else 0f
    }
}
