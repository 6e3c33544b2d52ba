package com.obbetro.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Fires at a planned moment. Skips the ring if one was already recorded near the alarm time
 * (AlarmRules), then shows a local reminder notification.
 */
class AlarmReceiver : BroadcastReceiver() {
  override fun onReceive(c: Context, i: Intent) {
    val itemId = i.getLongExtra("item_id", 0L)
    val at = i.getLongExtra("at", 0L)
    val rp = c.getSharedPreferences("at_alarms_rung", Context.MODE_PRIVATE)
    // The contains check keeps "never rung" (null) apart from a stored timestamp.
    val rungAt: Long? = if (rp.contains(itemId.toString())) rp.getLong(itemId.toString(), 0L) else null
    // The record is consumed on every fire, so one ring suppresses at most one alarm.
    rp.edit().remove(itemId.toString()).apply()
    if (AlarmRules.suppressed(rungAt, at)) return
    val text = i.getStringExtra("text")
    Push.show(c, mapOf(
      "title" to (text ?: "Reminder"),
      "body" to "Reminder",
      "kind" to "reminder", "tag" to "reminders",
      "item_id" to itemId.toString(), "url" to "/"))
  }
}
