package com.obbetro.app

import android.content.Context
import com.obbetro.app.data.AtDb
import com.obbetro.shared.J
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Builds the reminder plan from the locally cached data — no extra fetches — then hands it to
 * Push.planAlarms to re-arm the alarms.
 */
object AlarmPlanner {
  fun replan(c: Context): Job = CoroutineScope(Dispatchers.IO).launch {
    val app = c.applicationContext as AtApp
    // Without a signed-in user nothing is planned and existing alarms are left untouched.
    val uid = app.session.uid ?: return@launch
    val dao = AtDb.get(c).dao()
    // Every cached list path plus /api/today.
    val paths = dao.listPaths(uid) + "/api/today"
    // Paths with no cached row are skipped, so the plan may cover fewer lists than exist.
    val cached = paths.mapNotNull { p -> dao.cache(uid, p)?.let { J.parseObj(it.json) } }
    Push.planAlarms(c, cached)
  }
}
