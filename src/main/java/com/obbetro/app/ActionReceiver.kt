package com.obbetro.app

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.obbetro.shared.J
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Notification action receiver. Two paths:
 *  - pushes carry `t`: relay the action to the server via /api/push/action.
 *  - reminders have no `t`: resolve the item locally — done checks it off, otherwise snooze it
 *    for 10 minutes.
 */
class ActionReceiver : BroadcastReceiver() {
  override fun onReceive(c: Context, i: Intent) {
    // goAsync keeps the broadcast alive past onReceive, so every path must call finish, including
    // the early return below.
    val pending = goAsync()
    val app = c.applicationContext as AtApp
    val action = i.getStringExtra("action") ?: run { pending.finish(); return }
    val tag = i.getStringExtra("tag")
    CoroutineScope(Dispatchers.IO).launch {
      try {
        val t = i.getStringExtra("t")
        val itemId = i.getStringExtra("item_id")?.toLongOrNull()
        // A push token takes precedence: when t is present the item id is ignored and the server
        // applies the action.
        when {
          t != null -> app.api.ok("POST", "/api/push/action", J.obj("t" to t, "action" to action))
          itemId != null && action == "done" -> app.repo.write("PATCH", "/api/items/$itemId", J.obj("checked" to true))
          // Any action other than done snoozes the item for 10 minutes.
          itemId != null -> {
            app.repo.write("POST", "/api/items/$itemId/snooze", J.obj("minutes" to 10))
          }
          else -> {}
        }
      } catch (e: Exception) {
        // Failures are only logged; the finally block still dismisses the notification and
        // refreshes widgets.
        Log.w("ATPush", "action $action failed: ${e.message}")
      } finally {
        // Dismiss the notification and refresh widgets locally so the change shows immediately.
        if (tag != null) (c.getSystemService(NotificationManager::class.java)!!).cancel(tag, 1)
        Widgets.refreshAll(c)
        pending.finish()
      }
    }
  }
}
