package com.obbetro.app

import com.obbetro.app.ui.HomeArrange
import com.obbetro.app.ui.HomeLayout
import kotlin.coroutines.cancellation.CancellationException

/**
 * Any failure other than cancellation, including non-network Throwables, is caught here and
 * shown as a note; blank error text shows nothing.
 */
suspend fun saveLayoutApply(activity: MainActivity, layout: HomeLayout) {
    try {
        val b = HomeArrange.body(layout)
        activity.w("PUT", "/api/me/home-layout", b)
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        val msg = activity.errText(e)
        if (msg.isNotBlank()) activity.note(msg)
    }
}
