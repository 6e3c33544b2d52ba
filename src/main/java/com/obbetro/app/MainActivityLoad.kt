package com.obbetro.app

import androidx.compose.runtime.MutableState
import com.obbetro.app.data.Api
import kotlinx.coroutines.CancellationException

// Loads the data at path into the state and replans alarms.
internal suspend fun MainActivity.loadData(path: String?, data: MutableState<Map<String, Any?>?>, err: MutableState<String?>) {
    if (path == null) return
    try {
        val loaded = app.repo.get(path)
        data.value = loaded
        err.value = null
        // Alarms are replanned only after a successful load.
        AlarmPlanner.replan(this)
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        // 423 (locked): clear the data and show the locked state; otherwise show the error.
        if (e is Api.HttpError && e.status == 423) {
            // Data is cleared so the locked state never shows stale content.
            data.value = null
            err.value = LOCKED
        } else {
            err.value = errText(e)
        }
    }
}
