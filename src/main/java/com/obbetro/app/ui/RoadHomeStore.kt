package com.obbetro.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.obbetro.app.Caps
import com.obbetro.shared.long
import com.obbetro.shared.o
import com.obbetro.shared.s

import java.util.concurrent.CancellationException

object RoadHomeStore {
    // Raw fetch state — null until the first successful load.
    val data: MutableState<Map<String, Any?>?> = mutableStateOf(null)

    /** Fetches whenever the context tick changes. Composes nothing when travelogue_v2 is off. */
    @Composable
    fun Load(c: Ctx) {
        if (!Caps.has("travelogue_v2")) return
        // Cancellation is rethrown so the effect can stop when the tick changes or Load leaves
        // composition; any other failure keeps the previous data.
        LaunchedEffect(c.tick) { try { data.value = RoadApi.home(c) } catch (e: Exception) { if (e is CancellationException) throw e } }
    }

    /** (raw trip, parsed trip, home phase) from the fetched data — null when there is no trip. */
    private fun parts(d: Map<String, Any?>?): Triple<Map<String, Any?>, RTrip, RHome?>? {
        val t = o(d?.get("trip")) ?: return null
        // A missing "home" object yields null; inside it, a missing phase or text becomes empty, n
        // becomes 0, and left stays null.
        val h = o(d?.get("home"))?.let { RHome(s(it["phase"]) ?: "", (long(it["n"])?.toInt() ?: 0), s(it["text"]) ?: "", long(it["left"])?.toInt()) }
        return Triple(t, RoadJson.trip(t), h)
    }

    /** True when travelogue_v2 is on and the cached trip's home line is not "none". */
    fun present(d: Map<String, Any?>? = data.value): Boolean {
        if (!Caps.has("travelogue_v2")) return false
        val (_, trip, home) = parts(d) ?: return false
        return HomeRules.line(trip, home, RoadCore.localDay()).state != "none"
    }

    /**
     * Short line for the cached trip: the leave clock time while in the "plan" state,
     * otherwise the home line text. Empty when there is no trip.
     */
    fun summary(now: Long = System.currentTimeMillis(), d: Map<String, Any?>? = data.value): String {
        val (_, trip, home) = parts(d) ?: return ""
        val line = HomeRules.line(trip, home, RoadCore.localDay())
        val leave = if (line.state == "plan") HomeRules.leaveTs(trip.startDay) else null
        // Only the text before the first space of the clock text is kept; text without a space is
        // kept whole.
        return leave?.let { HomeRules.clockText(it, now).substringBefore(' ') } ?: line.text
    }
}
