/*
 * Decodes the backend's loosely typed JSON maps into road-trip model objects, falling back to
 * null, empty strings, empty lists or fixed defaults when keys are absent. The leaf decoders each
 * read one map; trip builds on traveller and home, and full and list pass arrays through rows,
 * which skips any element that o() does not turn into a map. Text goes through str, which uses
 * jsNum so whole Doubles print without a fraction. Money and miles go through cents, and id treats
 * zero as no id. The object keeps no state, so its decoders can be called in any order.
 */
package com.obbetro.app.ui

import com.obbetro.shared.J
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.num
import com.obbetro.shared.o
import com.obbetro.shared.truthy
import kotlin.math.abs
import kotlin.math.floor

/**
 * Lenient, hand-rolled decoders turning the backend's loosely-typed JSON maps into the road-trip
 * models. A missing key becomes null or an empty/default value; money (cents) is rounded to a Long.
 */
internal object RoadJson {
    /** JS `String(v)` for a JSON scalar: a whole number drops its ".0" suffix. */
    private fun str(v: Any?): String? = when (v) {
        // A null input stays null, so each caller picks its own default with ?: or orEmpty; for
        // example, str(3.0) gives "3" and str(2.5) gives "2.5".
        null -> null
        is String -> v
        is Double -> jsNum(v)
        else -> v.toString()
    }

    /** Each element of a list as a string; null elements are dropped. */
    private fun strs(v: Any?): List<String> = v.a()?.mapNotNull { str(it) } ?: emptyList()

    /** An id: a non-zero Long, else null. */
    private fun id(v: Any?): Long? = v.long_()?.takeIf { it != 0L }

    /** A number rounded (JS Math.round) to cents; null when missing or NaN. */
    private fun cents(v: Any?): Long? = v.num()?.takeIf { !it.isNaN() }?.let(RoadCore::jsRound)

    // ── leaf decoders ─────────────────────────────────────────
    fun traveller(o: Map<String, Any?>): RTraveller = RTraveller(
        k = str(o["k"]).orEmpty(), name = str(o["name"]).orEmpty(),
        kind = str(o["kind"]) ?: "adult", age = o["age"].num()?.toInt(), userId = id(o["user_id"]),
    )

    /**
     * A home map without its own "phase" inherits the phase that trip() passes in, so home and
     * trip agree. n defaults to 0, while left stays null.
     */
    fun home(o: Map<String, Any?>, phase: String): RHome = RHome(
        phase = str(o["phase"]) ?: phase, n = o["n"].num()?.toInt() ?: 0,
        text = str(o["text"]).orEmpty(), left = o["left"].num()?.toInt(),
    )

    fun stop(o: Map<String, Any?>): RStop {
        // Details is an optional nested object: when it is absent, people comes out as an empty
        // list and detailNote as an empty string.
        val d = o["details"].o()
        return RStop(
            id = o["id"].long_() ?: 0L,
            tripId = o["trip_id"].long_() ?: 0L,
            region = str(o["region"]).orEmpty(),
            kind = str(o["kind"]) ?: "sight",
            name = str(o["name"]).orEmpty(),
            day = str(o["day"]),
            atTime = str(o["at_time"]),
            lat = o["lat"].num(),
            lng = o["lng"].num(),
            note = str(o["note"]).orEmpty(),
            link = str(o["link"]).orEmpty(),
            ord = o["ord"].num() ?: 0.0,
            planned = o["planned"].truthy(),
            doneAt = str(o["done_at"]),
            doneBy = o["done_by"].long_(),
            doneLat = o["done_lat"].num(),
            doneLng = o["done_lng"].num(),
            people = strs(d?.get("people")),
            detailNote = str(d?.get("note")).orEmpty(),
            star = d?.get("star").truthy(),
            clientId = str(o["client_id"]), deletedAt = str(o["deleted_at"]),
        )
    }

    /**
     * The amount is rounded to whole cents, defaulting to 0, so 12.5 becomes 13. A stop_id or
     * photo_id of 0 becomes null through id, so zero is read as no link.
     */
    fun expense(o: Map<String, Any?>): RExpense = RExpense(
        id = o["id"].long_() ?: 0L, tripId = o["trip_id"].long_() ?: 0L,
        stopId = id(o["stop_id"]), cat = str(o["cat"]) ?: "other", amt = cents(o["amt"]) ?: 0L,
        byK = str(o["by_k"]).orEmpty(), split = strs(o["split"]), note = str(o["note"]).orEmpty(),
        photoId = id(o["photo_id"]), createdAt = str(o["created_at"]),
        clientId = str(o["client_id"]), deletedAt = str(o["deleted_at"]),
    )

    /**
     * Unlike expense, tripId goes through id, so 0 yields null; paid stays null when missing
     * instead of becoming 0.
     */
    fun memory(o: Map<String, Any?>): RMemory = RMemory(
        id = o["id"].long_() ?: 0L, tripId = id(o["trip_id"]), stopId = id(o["stop_id"]),
        kind = str(o["kind"]) ?: "memory", title = str(o["title"]).orEmpty(),
        place = str(o["place"]).orEmpty(), day = str(o["day"]), emoji = str(o["emoji"]),
        photoId = id(o["photo_id"]), who = strs(o["who"]), paid = cents(o["paid"]),
        star = o["star"].truthy(), createdAt = str(o["created_at"]), deletedAt = str(o["deleted_at"]),
    )

    fun ring(o: Map<String, Any?>): RRing = RRing(
        id = str(o["id"]).orEmpty(), label = str(o["label"]).orEmpty(),
        sub = str(o["sub"]).orEmpty(), value = o["value"].num() ?: 0.0,
        goal = o["goal"].num() ?: 0.0, pct = o["pct"].num() ?: 0.0,
        over = o["over"].truthy(),
    )

    // ── list + trip decoders ──────────────────────────────────
    private fun <T> rows(v: Any?, f: (Map<String, Any?>) -> T?): List<T> =
        v.a()?.mapNotNull { it.o()?.let(f) } ?: emptyList()

    fun trip(o: Map<String, Any?>): RTrip {
        // Phase is read first, defaulting to "plan", because both the RTrip and the nested home()
        // call need the same value.
        val phase = str(o["phase"]) ?: "plan"
        // Keys are kept even when a value is not numeric; such a category maps to null rather than
        // being dropped.
        val cats = o["cats"].o()?.mapValues { (_, v) -> cents(v) } ?: emptyMap()
        val goals = o["goals"].o()?.mapValues { (_, v) -> v.num() } ?: emptyMap()
        val t = o["totals"].o()
        // totals stays null when the "totals" object is absent, rather than being zeroed. Miles
        // are rounded like cents, so 12.6 gives miles = 13.
        val totals = t?.let {
            RTripTotals(
                spent = cents(it["spent"]) ?: 0L, stops = it["stops"].num()?.toInt() ?: 0,
                done = it["done"].num()?.toInt() ?: 0, left = it["left"].num()?.toInt() ?: 0,
                miles = cents(it["miles"]) ?: 0L, states = strs(it["states"]),
            )
        }
        // canPlan is true when "can_plan" is missing or null; any other value goes through truthy.
        return RTrip(
            id = o["id"].long_() ?: 0L, name = str(o["name"]).orEmpty(),
            emoji = str(o["emoji"]), startDay = str(o["start_day"]).orEmpty(),
            endDay = str(o["end_day"]).orEmpty(), car = str(o["car"]).orEmpty(),
            carRange = o["car_range"].num()?.toInt(),
            travellers = rows(o["travellers"], ::traveller),
            budget = cents(o["budget"]) ?: 0L, cats = cats, regions = strs(o["regions"]),
            goals = goals, listId = id(o["list_id"]), finishedAt = str(o["finished_at"]),
            vacId = id(o["vac_id"]), phase = phase,
            home = o["home"].o()?.let { home(it, phase) },
            addedBy = str(o["added_by"]),
            canPlan = if (o["can_plan"] == null) true else o["can_plan"].truthy(),
            createdAt = str(o["created_at"]).orEmpty(), updatedAt = str(o["updated_at"]).orEmpty(),
            clientId = str(o["client_id"]), totals = totals, deletedAt = str(o["deleted_at"]),
        )
    }

    /**
     * A missing "trip" entry still produces an RTrip: trip() runs on the fallback map and applies
     * its usual defaults.
     */
    fun full(o: Map<String, Any?>): RFull = RFull(
        trip = trip(o["trip"].o() ?: J.obj()),
        stops = rows(o["stops"], ::stop), expenses = rows(o["expenses"], ::expense),
        memories = rows(o["memories"], ::memory), rings = rows(o["rings"], ::ring),
    )

    /**
     * Returns trips first and memories second; either list is empty when a() yields null for its
     * key.
     */
    fun list(o: Map<String, Any?>): Pair<List<RTrip>, List<RMemory>> =
        rows(o["trips"], ::trip) to rows(o["memories"], ::memory)

    /** An integral Double renders without ".0" (JS String(1.0) === "1"); fractions keep theirs. */
    internal fun jsNum(d: Double): String =
        if (d == floor(d) && !d.isInfinite() && abs(d) < 1e21) {
            // Whole values such as 1.0 print as "1", and -0.0 prints as "0" because the Long has
            // no sign for zero.
            d.toLong().toString()
        } else {
            // Fractions, infinities and NaN use Kotlin's Double.toString, so 2.5 stays "2.5".
            d.toString()
        }
}
