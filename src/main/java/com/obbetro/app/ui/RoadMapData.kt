package com.obbetro.app.ui

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.PathParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Road map geometry: the US states map and the world map, parsed from bundled assets
 * (`road-us.txt`, `road-world.txt`) by [RoadMapText]. Parsing can be moved off the main thread via [ensure].
 */
object RoadMapData {
    @Volatile private var meta: RoadMapText.UsMeta? = null

    @Volatile var states: List<RoadState> = emptyList()
        private set
    @Volatile var countries: List<RoadCountry> = emptyList()
        private set

    private var byCode = emptyMap<String, RoadState>()
    private var byA2 = emptyMap<String, RoadCountry>()
    private var byNum = emptyMap<String, RoadCountry>()

    val ready: Boolean get() = meta != null
    val usWidth: Float get() = meta?.w?.toFloat() ?: 1868.8f
    val usHeight: Float get() = meta?.h?.toFloat() ?: 1072f

    private fun pathOf(d: String): Path = PathParser().parsePathString(d).toPath()

    /** Synchronous load — call from a background thread (e.g. `Dispatchers.IO` via [ensure]). */
    fun load(ctx: Context) {
        // Fast path without the lock. Safe because meta is volatile and is written only after
        // every other field.
        if (meta != null) return
        synchronized(this) {
            if (meta != null) return
            val am = ctx.applicationContext.assets
            // Both assets are read fully into memory before parsing; a missing asset throws out of
            // load and leaves meta null, so a later call retries.
            val (m, usList) = RoadMapText.parseUs(am.open("road-us.txt").bufferedReader().use { it.readText() })
            val cList = RoadMapText.parseWorld(am.open("road-world.txt").bufferedReader().use { it.readText() })

            val sts = usList.map {
                val path = pathOf(it.d)
                RoadState(it.code, it.name, path, path.getBounds())
            }
            val cts = cList.map {
                val path = pathOf(it.d)
                RoadCountry(it.code, it.name, it.alpha2, path, path.getBounds())
            }
            states = sts
            countries = cts
            byCode = sts.associateBy { it.code }
            // One outline per alpha-2 — pick the one with the largest bounding box.
            byA2 = cts.filter { it.alpha2.isNotEmpty() }.groupBy { it.alpha2 }
                .mapValues { (_, v) -> v.maxBy { c -> (c.bounds.right - c.bounds.left) * (c.bounds.bottom - c.bounds.top) } }
            // If two countries share a numeric code, associateBy keeps the last one.
            byNum = cts.filter { it.numeric.isNotEmpty() }.associateBy { it.numeric }
            // meta is the readiness flag, so it is assigned last. A reader that sees ready true
            // also sees the lists and lookup maps set above.
            meta = m
        }
    }

    /** Non-blocking warm-up: parses on [Dispatchers.IO] unless already loaded. */
    suspend fun ensure(ctx: Context) {
        if (ready) return
        withContext(Dispatchers.IO) { load(ctx) }
    }

    fun project(lat: Double, lng: Double): Offset {
        // Fallback width and height equal the usWidth/usHeight defaults, so projection works and
        // agrees with them before loading finishes.
        val m = meta ?: RoadMapText.UsMeta(1868.8, 1072.0, -125.0, 49.6, 40.0, 0.7986355100472928)
        val xy = RoadMapText.project(m, lat, lng)
        return Offset(xy[0].toFloat(), xy[1].toFloat())
    }

    /**
     * The code is uppercased before lookup, so it matches only keys stored in upper case.
     */
    fun state(code: String): RoadState? = byCode[code.uppercase()]
    fun stateName(code: String): String? = state(code)?.name
    /**
     * Numeric codes are zero-padded to three digits, e.g. "4" becomes "004". Longer strings pass
     * unchanged.
     */
    fun alpha2Of(numeric: String): String? = byNum[numeric.padStart(3, '0')]?.alpha2
    fun countryName(alpha2: String): String? = byA2[alpha2.uppercase()]?.name
}
