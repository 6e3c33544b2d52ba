package com.obbetro.app.ui

import java.time.Instant
import java.time.OffsetDateTime
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Planning maths and constants for Road.
 *
 * Pure functions only (distance, grouping, pickers, link parsing, …).
 */
object RoadPlanMath {

    data class Mode(val k: Int, val n: String)

    val MODES = listOf(
        Mode(0, "Road"),
        Mode(1, "Flight"),
        Mode(2, "Cruise"),
        Mode(4, "Train"),
        Mode(5, "Other"),
    )

    data class Car(val n: String, val r: Int, val ev: Boolean, val s: String)

    val CARS = listOf(
        Car("Tesla Model Y", 327, true, "Long Range AWD"),
        Car("Tesla Model 3", 346, true, "Long Range AWD"),
        Car("Tesla Model S", 402, true, "Dual Motor"),
        Car("Tesla Model X", 335, true, "Dual Motor"),
        Car("Tesla Cybertruck", 325, true, "AWD"),
        Car("Other Electric Car", 250, true, "Type the model"),
        Car("Gas Car", 400, false, "Gas replaces Charging"),
    )

    val TRIP_ICONS = listOf(
        "car", "palm", "mountain", "tree", "city", "boat",
        "plane", "star", "gift", "camera",
    )

    fun isRoad(kind: Int) = kind == 0 || kind == 3

    /** The undo window in milliseconds. */
    const val UNDO_MS = 8000L

    // ── Distance ────────────────────────────────────────────────

    fun dist(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Double {
        val R = 6_371_000.0
        fun rad(d: Double) = d * Math.PI / 180
        val dLat = rad(bLat - aLat)
        val dLng = rad(bLng - aLng)
        val h =
            sin(dLat / 2) * sin(dLat / 2) +
                cos(rad(aLat)) * cos(rad(bLat)) * (sin(dLng / 2) * sin(dLng / 2))
        // This is the haversine great-circle distance on a sphere of radius R. The result is in
        // metres.
        return 2 * R * asin(sqrt(h))
    }

    /**
     * 1609 metres make one mile, so 2414 m shows as "1.5 mi".
     */
    fun mdist(m: Double): String =
        if (m < 1000) "${Math.round(m)} m" else "%.1f mi".format(Locale.US, m / 1609.0)

    // ── Open in Maps: lift a latitude,longitude out of the links people
    // drop in ("…@34.9,-80.9…", "…?q=34.9,-80.9…", or a bare "34.9,-80.9").
    private val atCoordsRegex = Regex("@(-?\\d+\\.\\d+),(-?\\d+\\.\\d+)")
    private val queryCoordsRegex =
        Regex("[?&](?:q|ll|query|destination)=(-?\\d+\\.\\d+),\\s*(-?\\d+\\.\\d+)")
    /**
     * The bare pair must be the whole string, while the two link forms may sit anywhere. The '@'
     * form is tried first. Every number needs a decimal point, so integer coordinates never match.
     */
    private val latLngRegex = Regex("^\\s*(-?\\d+\\.\\d+),\\s*(-?\\d+\\.\\d+)\\s*$")

    fun parseMapsLink(s: String?): Pair<Double, Double>? {
        if (s == null) return null
        val m = atCoordsRegex.find(s)
            ?: queryCoordsRegex.find(s)
            ?: latLngRegex.find(s)
            ?: return null
        return m.groupValues[1].toDouble() to m.groupValues[2].toDouble()
    }

    // ── Drag-to-reorder ─────────────────────────────────────────

    /** Reslot `ids` (the current visual order) after moving the row at
     *  `from` to `to`. The existing `ord` values are handed out again in
     *  sorted order. Returns only the rows whose `ord` actually changed. */
    fun reorder(
        ids: List<Long>,
        ordOf: (Long) -> Double,
        from: Int,
        to: Int,
    ): List<Pair<Long, Double>> {
        // A `from` equal to `to` or outside the list changes nothing, so the result is empty. `to`
        // is clamped further down instead of being rejected.
        if (from == to || from < 0 || from >= ids.size) return emptyList()
        var list = ids.toMutableList()
        val moved = list.removeAt(from)
        list.add(to.coerceIn(0, list.size), moved)
        // The same set of `ord` values is handed back out in sorted order. For example, ids a, b,
        // c with ords 1, 2, 3, moved from 0 to 2, become b, c, a, and then b gets 1, c gets 2 and
        // a gets 3.
        val slots = ids.map(ordOf).sorted()
        val out = mutableListOf<Pair<Long, Double>>()
        for ((i, id) in list.withIndex()) {
            // Rows that land on their old value are left out of the result, so an unchanged tail
            // produces no writes.
            if (ordOf(id) != slots[i]) out += id to slots[i]
        }
        return out
    }

    // ── Trip guards ─────────────────────────────────────────────

    fun tripErrors(name: String, start: String, end: String, travellers: Int): Pair<String, String>? {
        if (name.isBlank()) return "Give the trip a name." to "name"
        if (start.isEmpty() || end.isEmpty()) {
            return "Pick the day you leave and the day you get back." to
                if (start.isEmpty()) "start" else "end"
        }
        // This compares the dates as strings, which matches date order only for zero-padded,
        // year-first dates. Checks run in order and the first failure wins; the second value is
        // the key of the field to flag.
        if (end < start) return "The Back day is before the Leave day." to "end"
        if (RoadCore.diffDays(start, end) > 90) return "A trip can be up to 90 days." to "end"
        if (travellers == 0) return "Pick at least one person who’s going." to "trav"
        return null
    }

    // ── Timestamps ──────────────────────────────────────────────

    /** Parse a timestamp string to epoch millis. A space separator is read
     *  as 'T' and a time without zone or offset as UTC. Null when blank or
     *  unparseable. */
    fun utcMs(ts: String?): Long? {
        if (ts.isNullOrBlank()) return null
        val t = ts.trim().replace(' ', 'T')
        // The offset is looked for only after the 'T', so the date's own '-' characters are never
        // taken for an offset. A value with no 'T' part always gets "Z" appended.
        val norm = if (!t.endsWith("Z") && t.substringAfter('T', "")
                .contains(Regex("[+-]\\d\\d:?\\d\\d$")).not()
        ) "$t" + "Z" else t
        // Instant first, then OffsetDateTime for offsets.
        return runCatching { Instant.parse(norm).toEpochMilli() }.getOrNull()
            ?: runCatching {
                // This fallback parses strings that end in a "+hh:mm" or "-hh:mm" offset.
                OffsetDateTime.parse(norm).toInstant().toEpochMilli()
            }.getOrNull()
    }

    fun isoUtc(ms: Long): String = Instant.ofEpochMilli(ms).toString()

    fun t12(hm: String?): String? {
        // Only the leading "h:mm" is read, so seconds or other trailing text are dropped.
        val m = Regex("^(\\d{1,2}):(\\d{2})").find(hm ?: return null) ?: return null
        val h = m.groupValues[1].toInt()
        val min = m.groupValues[2]
        // Hours 0 and 12 both show as 12, so "0:05" gives "12:05 AM" and "13:30" gives "1:30 PM".
        return "${if (h % 12 == 0) 12 else h % 12}:$min ${if (h < 12) "AM" else "PM"}"
    }

    // ── Day N ───────────────────────────────────────────────────

    fun dayN(start: String, d: String?): Int {
        val day = d ?: return 0
        // The start day is Day 1, and a null day gives 0.
        return RoadCore.diffDays(start, day) + 1
    }

    // ── Route grouping ──────────────────────────────────────────

    /** Live stops in the order they'll be done: by `ord`, id breaking
     *  ties so equal slots keep a stable order. */
    fun route(stops: List<RStop>): List<RStop> =
        stops.filter { it.deletedAt.isNullOrEmpty() }.sortedWith(compareBy({ it.ord }, { it.id }))

    /** Stops grouped by region: the given `regions` first in their order,
     *  then any other region a stop names, and "" (stops without a
     *  region) last when there are any. */
    fun groups(regions: List<String>, stops: List<RStop>): List<Pair<String, List<RStop>>> {
        val live = route(stops)
        // A region named twice keeps its first position. A listed region with no live stops still
        // gets an empty bucket.
        val ordered = LinkedHashSet(regions)
        for (s in live) if (s.region.isNotEmpty()) ordered.add(s.region)
        val buckets = mutableListOf<Pair<String, List<RStop>>>()
        for (r in ordered) buckets += r to live.filter { it.region == r }
        val orphans = live.filter { it.region.isEmpty() }
        if (orphans.isNotEmpty()) buckets += "" to orphans
        return buckets
    }

    /** Which trip opens: the live trip with `openId`, else the one with
     *  `saved`, else RoadCore's home pick, else the first live trip. */
    fun pickTrip(trips: List<RTrip>, openId: Long?, saved: Long?, today: String): RTrip? {
        val live = trips.filter { it.deletedAt.isNullOrEmpty() }
        // A null `openId` or `saved` matches no trip, so that step falls through.
        return live.firstOrNull { it.id == openId }
            ?: live.firstOrNull { it.id == saved }
            ?: RoadCore.pickHome(live, today)
            ?: live.firstOrNull()
    }

    /** Open planned stops to offer: the three nearest to (`lat`, `lng`)
     *  among those with coordinates, then up to two of today's stops
     *  without coordinates. */
    fun candidates(stops: List<RStop>, lat: Double, lng: Double, today: String): List<RStop> {
        val live = route(stops).filter { it.doneAt.isNullOrEmpty() && it.planned }
        val near = live.filter { it.lat != null && it.lng != null }
            .sortedBy { dist(lat, lng, it.lat!!, it.lng!!) }
        val dated = live.filter { it.day == today && (it.lat == null || it.lng == null) }
        // At most five stops are returned. A stop without coordinates never appears in the nearest
        // three.
        return near.take(3) + dated.take(2)
    }

    // ── Trip kind ───────────────────────────────

    fun kindOf(t: RTrip): Int = t.goals["kind"]?.toInt() ?: 0

    // ── Car and categories ──────────────────────────────────────

    /** Is `car` an EV or a gas car? Decided from the words, not a
     *  lookup table: not electric when it starts with "gas" or names
     *  gas, petrol, diesel or hybrid. */
    fun isEV(car: String?): Boolean {
        // A null car is read as an empty string and so counts as electric.
        val c = car ?: ""
        return !c.contains(Regex("^gas\\b", RegexOption.IGNORE_CASE)) &&
            !c.contains(Regex("\\b(gas|petrol|diesel|hybrid)\\b", RegexOption.IGNORE_CASE))
    }

    /** The trip's categories adjusted to `kind` and `car`: categories that
     *  don't apply get a null entry, and null entries of categories that
     *  apply again are removed. */
    fun tripCats(old: Map<String, Long?>, kind: Int, car: String): LinkedHashMap<String, Long?> {
        val out = LinkedHashMap(old)
        if (isRoad(kind)) {
            if (isEV(car)) {
                out["gas"] = null
                if (out.containsKey("ev") && out["ev"] == null) out.remove("ev")
            } else {
                out["ev"] = null
                if (out.containsKey("gas") && out["gas"] == null) out.remove("gas")
            }
        } else {
            out["ev"] = null
            out["gas"] = null
        }
        // Here a null entry marks a category as excluded.
        if (kind == 0) out["fly"] = null
        else if (out.containsKey("fly") && out["fly"] == null) out.remove("fly")
        return out
    }

}
