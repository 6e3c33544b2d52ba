package com.obbetro.app.ui

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/** Home (Spotlight) derived strings: the Countdown kicker/line, the hero
 *  clock segments and the leave timestamp. The day math comes from
 *  RoadCore.homeCard. */
object HomeRules {
  /** The Countdown line. */
  data class Line(val state: String, val kicker: String, val text: String)

  /** The Countdown line for ONE trip, composed from the shared
   *  [RoadCore.homeCard] day math (planning → "Starts in N days"; live →
   *  "Day X of Y · N stops left"; otherwise the over/filed-away line).
   *  [home] is the today-card for the live stops-left figure. */
  fun line(t: RTrip, home: RHome?, today: String): Line {
    val card = RoadCore.homeCard(t = t, stops = emptyList(), today = today)
    return when (card.state) {
      "plan" -> Line("plan", "Countdown · Trip",
          if (card.daysTo == 1) "Starts tomorrow" else "Starts in ${card.daysTo} days")
      "live" -> {
        // Without a today-card the live line reads "0 stops left".
        val left = home?.left ?: 0
        Line("live", "On the Road · Trip",
            "Day ${card.x} of ${card.y} · $left stop${if (left == 1) "" else "s"} left")
      }
      "done" -> {
        // Key off finishedAt or the resolved home line.
        return if (!t.finishedAt.isNullOrEmpty() ||
            home?.text?.startsWith("In your") == true)
          Line("done", "Trip", "In your Travelogue")
        else Line("over", "Trip", "Trip over · Finish it to add it to your Travelogue")
      }
      else -> Line("none", "", "")
    }
  }

  /** The hero clock's day/hour/min/sec segments for a target epoch
   *  millis. */
  fun clockParts(ts: Long, now: Long): List<Long> {
    // Past targets clamp to zero, so the clock stops at 0d 00:00:00 rather than going negative;
    // leftover milliseconds are dropped.
    val s = maxOf(0L, (ts - now) / 1000L)
    // Example: 90,061,000 ms left gives 90,061 s, which splits into [1, 1, 1, 1].
    return listOf(s / 86400L, (s / 3600L) % 24L, (s / 60L) % 60L, s % 60L)
  }

  /** The hero-clock string from [clockParts]. */
  fun clockText(ts: Long, now: Long): String {
    val p = clockParts(ts, now)
    val h = "%02d".format(p[1])
    val mi = "%02d".format(p[2])
    val se = "%02d".format(p[3])
    // Days are not zero-padded, so that same input reads "1d 01:01:01".
    return "${p[0]}d $h:$mi:$se"
  }

  /** The leave time: the start day at 7:00 AM in [zone]. Null if the day
   *  is unparseable. */
  fun leaveTs(startDay: String, zone: ZoneId = ZoneId.systemDefault()): Long? =
    runCatching {
      // A day that isn't ISO yyyy-MM-dd makes parse throw, which runCatching turns into null.
      LocalDate.parse(startDay)
          .atTime(LocalTime.of(7, 0))
          .atZone(zone).toInstant().toEpochMilli()
    }.getOrNull()
}
