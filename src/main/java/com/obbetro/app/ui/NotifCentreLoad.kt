package com.obbetro.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/** (Re)load the notification centre's state (channels, per-list routing) into [st]. Each load
 *  takes the next [gen]; an answer that a newer load has overtaken is dropped. */
internal suspend fun notifCentreLoad(
    c: Ctx,
    st: MutableState<Map<String, Any?>?>,
    err: MutableState<String?>,
    gen: MutableIntState,
) {
    val g = ++gen.intValue
    try {
        val r = c.get("/api/notifications")
        if (g == gen.intValue) { st.value = r; err.value = null }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        if (g == gen.intValue) err.value = c.errText(e)
    }
}
