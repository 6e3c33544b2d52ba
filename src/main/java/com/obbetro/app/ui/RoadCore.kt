/*
 * Pure trip logic with no Android types: it turns trips and stops into API maps, does calendar
 * math on ISO day strings, picks the trip for the home screen, splits and settles shared expenses,
 * estimates mileage from coordinates, and builds totals, progress rings, history, the Travelogue
 * report and all-trips log totals. totals feeds both report and logTotals, balances feeds settle,
 * and days and phase feed the home line and home card. Nothing here holds mutable state between
 * calls. Only todayIn and localDay read the clock, and only when no time is passed in.
 */
package com.obbetro.app.ui

import com.obbetro.shared.J
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.time.temporal.ChronoUnit

// --------------- API body encoding ---------------

fun RTrip.body(): Map<String, Any?> = J.obj(
    "name" to name, "emoji" to emoji, "start_day" to startDay, "end_day" to endDay,
    "car" to car, "car_range" to carRange,
    "travellers" to ArrayList(travellers.map { J.obj("k" to it.k, "name" to it.name, "kind" to it.kind, "age" to it.age, "user_id" to it.userId) }),
    "budget" to budget, "cats" to LinkedHashMap(cats), "regions" to ArrayList(regions), "goals" to LinkedHashMap(goals), "list_id" to listId,
)

/**
 * People and the detail note are nested under details rather than sent at the top level.
 */
fun RStop.body(): Map<String, Any?> = J.obj(
    "region" to region, "kind" to kind, "name" to name, "day" to day, "at_time" to atTime,
    "lat" to lat, "lng" to lng, "note" to note, "link" to link, "ord" to ord, "planned" to planned,
    "details" to J.obj("people" to ArrayList(people), "note" to detailNote).also {
        // The star key is written only when the stop is starred, so an unstarred stop sends no
        // star field at all.
        if (star) it["star"] = true
    },
)

/**
 * Trip, money, mileage and report helpers. No Android dependencies (java.time only).
 */
object RoadCore {

    // --- limits ---
    const val MAX_STOPS = 400
    const val MAX_EXPENSES = 1000
    const val MAX_TRAVELLERS = 12
    // tripErrors compares diffDays against this, so a trip whose last day is 90 days after its
    // first is still allowed and spans 91 days inclusive.
    const val MAX_DAYS = 90
    const val NAME_MAX = 80

    // kind → [label, icon]
    val KINDS: LinkedHashMap<String, Pair<String, String>> = linkedMapOf(
        "start" to ("Start" to "flag"),
        "sc" to ("Charger" to "bolt"),
        "sight" to ("Sight" to "pin"),
        "food" to ("Food" to "fork"),
        "hotel" to ("Hotel" to "bed"),
        "home" to ("Home" to "home"),
        "other" to ("Other" to "star"),
    )

    // The order of this list is the order of the report's category breakdown.
    val CATS: List<RCat> = listOf(
        RCat("ev", "EV Charging", "bolt"),
        RCat("gas", "Gas", "fuel"),
        RCat("toll", "Tolls", "road"),
        RCat("food", "Food", "fork"),
        RCat("hotel", "Hotels", "bed"),
        RCat("act", "Activities & Tickets", "ticket"),
        RCat("park", "Parking", "parking"),
        RCat("fly", "Flights", "plane"),
        RCat("gift", "Gifts & Souvenirs", "gift"),
        RCat("other", "Other", "dots"),
    )
    // Category ids in the same order as CATS.
    val CAT_IDS = CATS.map { it.id }

    // region code → name (all 50 + DC)
    val STATES: LinkedHashMap<String, String> = linkedMapOf(
        "AL" to "Alabama", "AK" to "Alaska", "AZ" to "Arizona", "AR" to "Arkansas",
        "CA" to "California", "CO" to "Colorado", "CT" to "Connecticut", "DE" to "Delaware",
        "DC" to "District of Columbia", "FL" to "Florida", "GA" to "Georgia", "HI" to "Hawaii",
        "ID" to "Idaho", "IL" to "Illinois", "IN" to "Indiana", "IA" to "Iowa", "KS" to "Kansas",
        "KY" to "Kentucky", "LA" to "Louisiana", "ME" to "Maine", "MD" to "Maryland",
        "MA" to "Massachusetts", "MI" to "Michigan", "MN" to "Minnesota", "MS" to "Mississippi",
        "MO" to "Missouri", "MT" to "Montana", "NE" to "Nebraska", "NV" to "Nevada",
        "NH" to "New Hampshire", "NJ" to "New Jersey", "NM" to "New Mexico", "NY" to "New York",
        "NC" to "North Carolina", "ND" to "North Dakota", "OH" to "Ohio", "OK" to "Oklahoma",
        "OR" to "Oregon", "PA" to "Pennsylvania", "RI" to "Rhode Island", "SC" to "South Carolina",
        "SD" to "South Dakota", "TN" to "Tennessee", "TX" to "Texas", "UT" to "Utah",
        "VT" to "Vermont", "VA" to "Virginia", "WA" to "Washington", "WV" to "West Virginia",
        "WI" to "Wisconsin", "WY" to "Wyoming",
    )

    // Covers only some regions; callers need a fallback for codes missing here.
    val STATE_ICON: LinkedHashMap<String, String> = linkedMapOf(
        "FL" to "palm", "GA" to "peach", "SC" to "moon", "NC" to "mountain", "VA" to "column",
        "MD" to "crab", "PA" to "bell", "NY" to "statue", "CA" to "bridge", "TX" to "hat",
        "DC" to "column", "NJ" to "wheel", "MA" to "lobster", "ME" to "lobster", "TN" to "guitar",
        "LA" to "sax", "NV" to "dice", "AZ" to "cactus", "CO" to "mountain", "WA" to "tree",
        "HI" to "flower", "AK" to "bear", "IL" to "city", "MI" to "car", "DE" to "beach",
        "CT" to "boat", "AL" to "ball",
    )

    // colour() picks a pair by the region's position modulo the list size, so with eight pairs the
    // ninth region reuses the first pair.
    val PALETTE: List<Pair<Long, Long>> = listOf(
        4280476671L to 4278413729L,
        4294948167L to 4290920716L,
        4294925730L to 4290648157L,
        4281652121L to 4278483031L,
        4289170426L to 4285343961L,
        4294933139L to 4292617766L,
        4284524026L to 4280110808L,
        4281193663L to 4279137424L,
    )

    // Only done stops of these kinds count toward the Places ring.
    val PLACE_KINDS = listOf("sight", "food", "other")

    // The regex enforces the exact four-two-two digit shape first, so a one-digit month or day is
    // rejected before parsing.
    private val DATE_RE = Regex("^\\d{4}-\\d{2}-\\d{2}$")
    private val TIME_RE = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")
    // The strict resolver with the proleptic year field uuuu rejects dates that do not exist, such
    // as the thirtieth of February, instead of adjusting them.
    private val STRICT = DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT)
    // ----- date math (ISO dates, civil, no timezone) -----

    private fun date(s: String?): LocalDate? {
        if (s == null || !DATE_RE.matches(s)) return null
        // Any parse failure becomes null, so every caller treats impossible dates the same as
        // malformed ones.
        return try { LocalDate.parse(s, STRICT) } catch (e: Exception) { null }
    }

    fun validDate(s: String?): Boolean = date(s) != null

    // Only 24-hour HH:mm from 00:00 to 23:59 passes; 24:00 and one-digit hours fail.
    fun validTime(s: String?): Boolean = s != null && TIME_RE.matches(s)

    // An invalid start day is returned unchanged rather than failing.
    fun addDays(d: String, n: Int): String = date(d)?.plusDays(n.toLong())?.toString() ?: d

    fun diffDays(a: String, b: String): Int {
        val da = date(a) ?: return 0
        val db = date(b) ?: return 0
        // The result is signed, b minus a, so a b that is earlier than a gives a negative count;
        // an invalid input on either side gives 0.
        return ChronoUnit.DAYS.between(da, db).toInt()
    }

    /** Inclusive list of ISO days from startDay to endDay. */
    fun days(t: RTrip): List<String> {
        date(t.startDay) ?: return emptyList()
        date(t.endDay) ?: return emptyList()
        // A reversed range is clamped to zero, so it yields only the start day instead of an empty
        // list.
        val n = maxOf(0, diffDays(t.startDay, t.endDay))
        return (0..n).map { addDays(t.startDay, it) }
    }

    /** Today's ISO day in the given timezone (fallback UTC). */
    fun todayIn(tz: String?, nowMs: Long? = null): String {
        val instant = Instant.ofEpochMilli(nowMs ?: System.currentTimeMillis())
        // A null, empty or unknown zone id falls back to UTC instead of throwing.
        val zone = try { ZoneId.of(if (tz.isNullOrEmpty()) "UTC" else tz!!) } catch (e: Exception) { ZoneId.of("UTC") }
        return instant.atZone(zone).toLocalDate().toString()
    }

    /** The device's local "today". If a timezone is supplied use it, else the device
     *  zone. */
    fun localDay(nowMs: Long? = null, tz: String? = null): String {
        val ms = nowMs ?: System.currentTimeMillis()
        // A non-empty zone goes through todayIn, so an unknown id there means UTC, not the device
        // zone.
        if (!tz.isNullOrEmpty()) return todayIn(tz, ms)
        return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate().toString()
    }

    /** plan | live | done. */
    fun phase(t: RTrip, today: String): String {
        // A recorded finish wins over the calendar, so a trip finished early reads as done even
        // while its days are still running.
        if (!t.finishedAt.isNullOrEmpty()) return "done"
        // Plain string comparison is chronological here because ISO yyyy-MM-dd strings sort in
        // date order.
        if (today < t.startDay) return "plan"
        if (today <= t.endDay) return "live"
        return "done"
    }

    fun homeLine(t: RTrip, stops: List<RStop>, today: String): RHome {
        val ph = phase(t, today)
        val total = days(t).size
        if (ph == "plan") {
            // Days from today to the start, so 1 reads as tomorrow.
            val x = diffDays(today, t.startDay)
            return RHome(ph, x, if (x == 1) "Starts tomorrow" else "Starts in $x days")
        }
        if (ph == "live") {
            // The day number is 1-based: on the start day diffDays is 0, so this shows Day 1.
            val d = diffDays(t.startDay, today) + 1
            // Counts planned, unfinished, undeleted stops across the whole trip, not just today's.
            val left = stops.count { it.deletedAt.isNullOrEmpty() && it.doneAt.isNullOrEmpty() && it.planned }
            return RHome(ph, d, "Day $d of $total · ${left} stop${if (left == 1) "" else "s"} left", left)
        }
        val sub = if (!t.finishedAt.isNullOrEmpty()) TEXT_FINISHED else TEXT_OVER
        return RHome(ph, 0, sub)
    }

    const val TEXT_FINISHED = "In your Travelogue"
    const val TEXT_OVER = "Trip over · Finish it to add it to your Travelogue"

    /** Remaining planned stops for a day. */
    fun stopsLeft(stops: List<RStop>, day: String): Int =
        stops.count { it.day == day && it.planned && it.deletedAt.isNullOrEmpty() && it.doneAt.isNullOrEmpty() }

    /** Home card state for a trip: countdown while planned, day and stops left while live. */
    fun homeCard(t: RTrip?, stops: List<RStop>, today: String): RHomeCard {
        // With no trip, or an unparseable start day or today, the card is in the none state, so no
        // later step sees a bad date.
        if (t == null || !validDate(t.startDay) || !validDate(today)) {
            return RHomeCard("none")
        }
        // an invalid or reversed end day falls back to the start day
        val eff = t.copy(endDay = if (validDate(t.endDay) && t.endDay >= t.startDay) t.endDay else t.startDay)
        // The corrected end day sets the day count and phase. For example, an end day before the
        // start makes a one-day trip that is live only on the start day.
        val total = days(eff).size
        val ph = phase(eff, today)
        val leftToday = stopsLeft(stops, today)
        // The countdown and day number use only the start day, which the correction never changes.
        return when (ph) {
            "plan" -> RHomeCard("plan", diffDays(today, t.startDay), null, total)
            "live" -> RHomeCard("live", null, diffDays(t.startDay, today) + 1, total, leftToday)
            else -> RHomeCard("done", null, null, total)
        }
    }

    // Deleted trips are skipped, and a trip that is neither live nor planned is never returned, so
    // the result is null when every remaining trip is done.
    fun pickHome(trips: List<RTrip>, today: String): RTrip? {
        val alive = trips.filter { it.deletedAt.isNullOrEmpty() }
        fun rank(t: RTrip): String {
            // Ranking goes through homeCard with no stops, because only the state is needed and
            // stops do not affect it.
            val ph = homeCard(t, emptyList(), today).state
            return when (ph) { "live" -> "a"; "plan" -> "b"; else -> "c" }
        }
        // Sorting by rank, then start day, then id makes the choice deterministic: the earliest
        // live trip, otherwise the soonest planned one.
        return alive
            .sortedWith(compareBy<RTrip> { rank(it) }.thenBy { it.startDay }.thenBy { it.id })
            .let { sorted -> sorted.firstOrNull { rank(it) == "a" } ?: sorted.firstOrNull { rank(it) == "b" } }
    }

    // ----- Money: share split + running balance + who-owes-who -----

    /** Equal split; the indivisible remainder goes to the first participants. */
    fun shares(e: RExpense): List<Pair<String, Long>> {
        // An empty split means the payer bears the whole amount.
        val sp = if (e.split.isNotEmpty()) e.split else listOf(e.byK)
        val each = Math.floorDiv(e.amt, sp.size.toLong())
        val rem = e.amt - each * sp.size
        // floorDiv keeps the remainder non-negative even for negative amounts. For 10 split three
        // ways: each is 3, rem is 1, shares are 4, 3, 3. For -10: each is -4, rem is 2, shares are
        // -3, -3, -4. The shares always sum to the amount.
        return sp.mapIndexed { i, who -> who to (each + if (i < rem) 1 else 0) }
    }

    /** Parse a JS numeric-string own-key; null == an ordinary string key. */
    private fun jsOrderIndex(s: String): Long? {
        // Only "0" or up to ten digits with no leading zero can be an index, so "01" or "-1" stays
        // an ordinary string key.
        if (s != "0" && !Regex("^[1-9]\\d{0,9}$").matches(s)) return null
        val n = s.toLong()
        // Values at or above 4294967295, the largest JavaScript array length, are not array
        // indices in JavaScript, so they keep insertion order.
        return if (n < 4294967295L) n else null
    }

    /** JS object key order: integer-like keys first ascending, then strings in
     *  insertion order. Values carried over. */
    private fun <V> jsOrder(m: LinkedHashMap<String, V>): LinkedHashMap<String, V> {
        // Index-like keys are sorted by numeric value, so "10" follows "9" rather than "1".
        val ints = m.keys.mapNotNull { k -> jsOrderIndex(k)?.let { k to it } }
            .sortedBy { it.second }.map { it.first }
        val out = LinkedHashMap<String, V>()
        for (k in ints) out[k] = m.getValue(k)
        // Every other key is appended in its original insertion order.
        for ((k, v) in m) if (jsOrderIndex(k) == null) out[k] = v
        return out
    }

    /** Who-paid-minus-share, per traveller, in JS object key order. */
    fun balances(expenses: List<RExpense>): Map<String, Long> {
        // The payer is credited the full amount and each participant is debited their share. If A
        // pays 10 split among A, B and C, A ends at +6 and B and C at -3 each. Each expense nets
        // to zero, so the totals always sum to zero.
        val out = LinkedHashMap<String, Long>()
        for (e in expenses) {
            if (!e.deletedAt.isNullOrEmpty()) continue
            out[e.byK] = (out[e.byK] ?: 0L) + e.amt
            for ((who, s) in shares(e)) out[who] = (out[who] ?: 0L) - s
        }
        return jsOrder(out)
    }

    /** Who owes who to zero the group out (greedy, deterministic). */
    fun settle(expenses: List<RExpense>): List<RSettle> {
        // Each amount sits in a one-cell LongArray so the greedy loop can reduce it in place
        // without rebuilding the pair.
        val debtors = ArrayList<Pair<String, LongArray>>()   // [who, owes]
        val creditors = ArrayList<Pair<String, LongArray>>() // [who, is owed]
        for ((who, v) in balances(expenses)) {
            if (v < 0) debtors.add(who to longArrayOf(-v))
            else if (v > 0) creditors.add(who to longArrayOf(v))
        }
        // Larger amounts first, ties by name.
        val cmp = compareByDescending<Pair<String, LongArray>> { it.second[0] }
            .then { a, b -> if (a.first < b.first) -1 else 1 }
        debtors.sortWith(cmp)
        creditors.sortWith(cmp)
        val out = ArrayList<RSettle>()
        var i = 0; var j = 0
        // Greedy matching: the largest debtor pays the largest creditor as much as both allow, and
        // whichever side reaches zero advances. With balances A +6, B -3 and C -3, this yields B
        // pays A 3, then C pays A 3.
        while (i < debtors.size && j < creditors.size) {
            val pay = minOf(debtors[i].second[0], creditors[j].second[0])
            // Zero-amount transfers are never emitted.
            if (pay > 0) out.add(RSettle(debtors[i].first, creditors[j].first, pay))
            debtors[i].second[0] -= pay
            creditors[j].second[0] -= pay
            if (debtors[i].second[0] == 0L) i++
            if (creditors[j].second[0] == 0L) j++
        }
        return out
    }

    // ----- mileage (straight-line between positioned stops, ×1.16) -----

    private fun haversine(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Double {
        fun r(d: Double) = d * Math.PI / 180
        val dLat = r(bLat - aLat); val dLng = r(bLng - aLng)
        // Haversine term for the great-circle angle, using StrictMath so results are identical on
        // every platform.
        val x = StrictMath.sin(dLat / 2) * StrictMath.sin(dLat / 2) +
            StrictMath.cos(r(aLat)) * StrictMath.cos(r(bLat)) * StrictMath.sin(dLng / 2) * StrictMath.sin(dLng / 2)
        // 7917.6 is twice the Earth's mean radius in miles, since the central angle is 2·asin(√x).
        return StrictMath.asin(StrictMath.sqrt(x)) * 7917.6
    }

    /** Rounds half up, like JS Math.round. */
    fun jsRound(x: Double): Long = Math.floor(x + 0.5).toLong()

    // Only stops with both coordinates count, joined in list order, so an unpositioned stop is
    // skipped and its neighbours are linked directly.
    fun miles(stops: List<RStop>): Long {
        var total = 0.0
        var prev: RStop? = null
        for (s in stops.filter { it.lat != null && it.lng != null }) {
            // Each leg's straight-line distance is scaled by 1.16 before summing; rounding happens
            // once, at the end.
            prev?.let { total += haversine(it.lat!!, it.lng!!, s.lat!!, s.lng!!) * 1.16 }
            prev = s
        }
        return jsRound(total)
    }

    // ----- totals (computed live from History) -----

    private fun alive(s: RStop) = s.deletedAt.isNullOrEmpty()
    private fun alive(e: RExpense) = e.deletedAt.isNullOrEmpty()
    private fun done(s: RStop) = !s.doneAt.isNullOrEmpty()
    // Categories with a null planned amount add 0.
    private fun plannedSum(t: RTrip): Long = t.cats.values.fold(0L) { acc, v -> acc + (v ?: 0L) }

    fun totals(t: RTrip, stops: List<RStop>, exps: List<RExpense>): RTotals {
        val liveStops = stops.filter { alive(it) }
        val liveExps = exps.filter { alive(it) }
        val byCat = LinkedHashMap<String, Long>()
        // Spending per category in first-seen order, reordered into JavaScript key order before it
        // is returned.
        for (e in liveExps) byCat[e.cat] = (byCat[e.cat] ?: 0L) + e.amt
        val ds = liveStops.filter { done(it) }
        // Visited regions come from done stops only, skip blank regions and keep first-seen order.
        val states = ds.map { it.region }.filter { it.isNotEmpty() }.distinct()
        // miles runs over all live stops, while milesDone joins only done stops directly, so an
        // undone stop between two done ones is bypassed.
        return RTotals(
            spent = liveExps.fold(0L) { a, e -> a + e.amt },
            byCat = jsOrder(byCat),
            stops = liveStops.size,
            done = ds.size,
            left = liveStops.count { !done(it) && it.planned },
            unplanned = liveStops.count { !it.planned },
            miles = miles(liveStops),
            milesDone = miles(ds),
            states = states,
            planned = plannedSum(t),
        )
    }

    /** Region colour pair by the region's position in the trip's regions order. */
    fun colour(regions: List<String>, code: String): Pair<Long, Long> {
        val i = regions.indexOf(code)
        // An unknown region code takes the first colour pair, the same as the first region.
        val idx = if (i < 0) 0 else i
        return PALETTE[idx % PALETTE.size]
    }

    // ----- progress rings -----

    /** A goal is 0/absent == "no goal". Take the first usable candidate, in order. */
    private fun firstUsable(vararg v: Double?): Double {
        // Zero, NaN and null all mean no goal, so the next candidate is tried. If none is usable
        // the goal is 0.
        for (x in v) if (x != null && x != 0.0 && !x.isNaN()) return x
        return 0.0
    }

    fun rings(t: RTrip, stops: List<RStop>, exps: List<RExpense>, ph: String): List<RRing> {
        val goals = t.goals; val regions = t.regions
        val alive = stops.filter { alive(it) }
        // While planning, every live stop counts toward the rings, so they show the plan rather
        // than progress.
        val doneStops = if (ph == "plan") alive else alive.filter { done(it) }
        val gStates = firstUsable(goals["states"], regions.size.toDouble())
        val gPerState = firstUsable(goals["places"])
        // Without an explicit total, the goal is regions × places per region. For example, 3
        // regions and 4 places each give 12, and 6 done sights then fill half the ring. With no
        // per-region goal the product is 0.
        val gTotal = firstUsable(goals["places_total"], gStates * gPerState)
        val gBudget = firstUsable(goals["budget"], t.budget.toDouble())

        val stateVal = if (ph == "plan") regions.size.toDouble()
                       else doneStops.map { it.region }.filter { it.isNotEmpty() }.toSet().size.toDouble()
        val placeVal = doneStops.count { it.kind in PLACE_KINDS }.toDouble()
        val spentVal = exps.filter { alive(it) }.fold(0L) { a, e -> a + e.amt }
        val budgetVal = if (ph == "plan") plannedSum(t).toDouble() else spentVal.toDouble()

        // The states and places rings are capped at 1. The budget ring is not, and it is flagged
        // as over only when a budget exists and is exceeded.
        return listOf(
            RRing("states", "States", if (ph == "plan") "planned" else "visited", stateVal, gStates,
                minOf(1.0, pct(stateVal, gStates))),
            RRing("places", "Places",
                if (gPerState == 0.0) "goal" else "${RoadJson.jsNum(gPerState)} in each", placeVal, gTotal,
                minOf(1.0, pct(placeVal, gTotal))),
            RRing("budget", if (ph == "plan") "Planned" else "Spent", "of budget", budgetVal, gBudget,
                pct(budgetVal, gBudget), gBudget != 0.0 && budgetVal > gBudget),
        )
    }

    // A zero or NaN goal shows an empty ring instead of dividing by it.
    private fun pct(num: Double, den: Double) = if (den == 0.0 || den.isNaN()) 0.0 else num / den

    // ----- History: done stops + expenses, oldest first, with running spent and stop count -----

    fun history(stops: List<RStop>, exps: List<RExpense>): List<RHistRow> {
        val liveExps = exps.filter { alive(it) }
        val spentByStop = HashMap<Long, Long>()
        for (e in liveExps) {
            // A stop id of 0 is treated the same as no stop.
            val sid = e.stopId?.takeIf { it != 0L } ?: continue
            spentByStop[sid] = (spentByStop[sid] ?: 0L) + e.amt
        }
        val rows = ArrayList<RHistRow>()
        for (s in stops) if (alive(s) && done(s)) {
            rows.add(RHistRow(
                type = "stop", at = s.doneAt, id = s.id, name = s.name, region = s.region,
                kind = s.kind, planned = s.planned, lat = s.doneLat, lng = s.doneLng,
                by = s.doneBy, cost = spentByStop[s.id] ?: 0L,
            ))
        }
        for (e in liveExps) rows.add(RHistRow(
            type = "expense", at = e.createdAt, id = e.id, cat = e.cat, amt = e.amt, byK = e.byK,
            stopId = e.stopId?.takeIf { it != 0L }, note = e.note,
        ))
        // By time, then id within a type; on equal times stops come before expenses.
        fun key(row: RHistRow) = row.at ?: ""
        rows.sortWith { a, b ->
            if (key(a) < key(b)) -1
            else if (key(a) > key(b)) 1
            else if (a.type == b.type) a.id.compareTo(b.id)
            else if (a.type == "stop") -1 else 1
        }
        var planned = 0L
        var count = 0
        // Running totals follow the sorted order: expenses add to the running amount and stop rows
        // add to the count, so each row shows the state up to and including itself.
        return rows.map { r ->
            if (r.type == "expense") planned += r.amt ?: 0L else count++
            r.copy(running = planned, stops = count)
        }
    }

    // ----- Travelogue report (History → aggregates, people replaced with names) -----

    fun report(t: RTrip, stops: List<RStop>, exps: List<RExpense>, mems: List<RMemory>): RReport {
        val tt = totals(t, stops, exps)
        val names = t.travellers.associate { it.k to it.name }
        val liveExps = exps.filter { alive(it) }
        val liveStops = stops.filter { alive(it) }

        // A category appears only if it has a planned amount or non-zero spending, in CATS order.
        val breakdown = CATS.map { RReportCat(it.id, it.n, it.ic, t.cats[it.id], tt.byCat[it.id] ?: 0L) }
            .filter { it.planned != null || it.spent != 0L }

        val ds = days(t)
        val dayRows = ds.mapIndexed { index, d ->
            // Day rollups segment by stored ISO day; done stops without a day use their done day.
            val ofDay = liveStops.filter { it.day == d || (done(it) && it.day.isNullOrEmpty() && it.doneAt!!.take(10) == d) }
            RDay(d, index + 1, ofDay.size, ofDay.count { done(it) }, miles(ofDay),
                liveExps.filter { e ->
                    val st = e.stopId?.takeIf { it != 0L }?.let { sid -> liveStops.find { it.id == sid } }
                    // An expense tied to a live stop is counted on that stop's day. Otherwise it
                    // falls on the day prefix of its creation time.
                    if (st != null) st.day == d else e.createdAt.toString().take(10) == d
                }.fold(0L) { a, e -> a + e.amt })
        }
        val stateRows = t.regions.map { code ->
            val pl = liveStops.filter { it.region == code }
            // The state name is null for a code missing from STATES.
            RStateRow(code, STATES[code], pl.size, pl.count { done(it) })
        }
        val bals = balances(liveExps)
        // A traveller key with no matching traveller is shown by the key itself.
        val balList = bals.map { (who, net) -> RBalance(who, names[who] ?: who, net) }
        val setList = settle(liveExps).map { RSettleNamed(it.from, it.to, it.amt, names[it.from] ?: it.from, names[it.to] ?: it.to) }
        // Only undeleted memories of kind highlight make it into the report.
        val hl = mems.filter { it.deletedAt.isNullOrEmpty() && it.kind == "highlight" }

        return RReport(
            RReportTotals(tt.spent, tt.byCat, tt.stops, tt.done, tt.left, tt.unplanned, tt.miles,
                tt.milesDone, tt.states, tt.planned, t.budget, t.budget - tt.spent,
                ds.size, t.travellers.size),
            breakdown, dayRows, stateRows, balList, setList, hl,
        )
    }

    // ----- Log: per-trip + overall totals, de-duplicated map -----

    fun logTotals(items: List<RLogItem>): RLogTotals {
        val states = LinkedHashSet<String>()
        var miles = 0L; var placesHere = 0; var daysAll = 0; var spentAll = 0L
        for (it in items) {
            val tt = totals(it.trip, it.stops, it.expenses)
            // A trip with no visited regions adds its planned regions instead, so planned-only
            // trips still appear on the map.
            if (tt.states.isNotEmpty()) states.addAll(tt.states) else states.addAll(it.trip.regions)
            // Done mileage is preferred, and all-stop mileage is used only when no done legs
            // exist.
            miles += if (tt.milesDone != 0L) tt.milesDone else tt.miles
            placesHere += tt.done
            daysAll += days(it.trip).size
            spentAll += tt.spent
        }
        val ordered = states.sorted()
        // One entry per STATES region, in STATES order, marking whether any trip touched it.
        val scratch = STATES.map { (code, name) -> RScratch(code, name, states.contains(code)) }
        return RLogTotals(items.size, miles, placesHere, daysAll, spentAll, ordered, ordered.size, scratch)
    }

    // ----- input validation for a new trip -----
    fun tripErrors(name: String?, start: String?, end: String?): String? {
        // Whitespace-only or missing names fail. Checks run in order, so only the first problem is
        // reported.
        if ((name ?: "").replace(Regex("\\s+"), " ").trim().isEmpty()) return "Give the trip a name"
        if (!validDate(start)) return "Pick the first day"
        if (!validDate(end)) return "Pick the last day"
        // Both days passed validDate, so neither is null and string order matches date order.
        if (end!! < start!!) return "The last day is before the first day"
        if (diffDays(start, end) > MAX_DAYS) return "A trip can be up to $MAX_DAYS days"
        return null
    }
}
