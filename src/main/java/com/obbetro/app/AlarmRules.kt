package com.obbetro.app

/** Alarm suppression rule — pure so it's unit-testable. */
object AlarmRules {
  /**
   * 900,000 ms; the bound is inclusive, and rungAt of 0 never suppresses.
   */
  const val WINDOW_MS = 15 * 60 * 1000L

  /**
   * True when a ring was already recorded (rungAt) within ±15 min of the alarm time, so the
   * alarm must not ring again.
   */
  fun suppressed(rungAt: Long?, alarmAt: Long): Boolean =
    rungAt != null && rungAt > 0 && kotlin.math.abs(rungAt - alarmAt) <= WINDOW_MS
}
