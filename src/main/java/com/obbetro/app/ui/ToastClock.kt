package com.obbetro.app.ui

import kotlin.ranges.coerceAtLeast

/**
 * Orologio del toast: il countdown si ferma mentre è trattenuto (hold) e,
 * alla ripresa (release), conta solo il tempo trascorso da allora.
 */
class ToastClock(val total: Long) {
    var left: Long = total
        private set
    var held = false
        private set
    private var last: Long? = null

    fun hold(now: Long) {
        // Ticking first charges the time up to the hold.
        tick(now)
        held = true
    }

    fun release(now: Long) {
        held = false
        // Resetting last means the held span is never charged.
        last = now
    }

    /** true = timeout raggiunto. */
    fun tick(now: Long): Boolean {
        val l = last
        // With left=3000 and 500 ms since last, left becomes 2500, never below 0.
        if (!held && l != null) left = (left - (now - l)).coerceAtLeast(0L)
        last = now
        return left <= 0L
    }

    val fraction: Float get() = if (total <= 0L) 0f else left.toFloat() / total
}
