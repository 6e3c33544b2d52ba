package com.obbetro.app.ui

/**
 * Pending trips and the state/country tallies (pure).
 */
object TravRules {

    const val HINT = "Lands here when you tap Finish Trip"

    /** The pending row's line: "Planning · Starts in 12 days",
     *  "On the Road · Day 4 of 12", "Trip over · Finish it to add it to your
     *  Travelogue"; any other state reads "Planning". */
    fun pendingLine(t: RTrip, today: String): String {
        val c = RoadCore.homeCard(t, emptyList(), today)
        return when (c.state) {
            "plan" -> "Planning · " + (if (c.daysTo == 1) "Starts tomorrow" else "Starts in ${c.daysTo} days")
            "live" -> "On the Road · Day ${c.x} of ${c.y}"
            "done" -> "Trip over · Finish it to add it to your Travelogue"
            else -> "Planning"
        }
    }

    /** Pending (unfinished, undeleted) trips ordered by startDay, then id. */
    fun pending(trips: List<RTrip>): List<RTrip> =
        trips.filter { it.finishedAt.isNullOrEmpty() && it.deletedAt.isNullOrEmpty() }
            .sortedWith(compareBy({ it.startDay }, { it.id }))

    /** Active country filter: any road trip adds "US"; vacation codes are trimmed,
     *  uppercased and kept when two letters long (so lowercase "ca" is accepted). */
    fun countries(anyRoad: Boolean, vacCountries: List<String>): Set<String> = buildSet {
        if (anyRoad) add("US")
        // Codes of any other length are dropped; the set keeps a single "US" when a road trip and
        // a vacation both supply it.
        vacCountries.map { it.trim().uppercase() }.filter { it.length == 2 }.forEach(::add)
    }

    /** New states = visited − already-seen; a null seen set yields none. */
    fun fresh(visited: Set<String>, seen: Set<String>?): Set<String> =
        if (seen == null) emptySet() else visited - seen

    /**
     * A zero or negative fresh count shows the hint text instead of a plus count.
     */
    fun statesLine(n: Int, fresh: Int): String =
        "$n of 50 states · " +
            if (fresh > 0) "+$fresh new from this trip" else "new states wipe in when a trip ends"

    fun worldLine(n: Int): String {
        val word = if (n == 1) "1 country" else "$n countries"
        // Rounded to the nearest whole percent, e.g. 3 countries gives 3/195*100 = 1.54, shown as
        // 2%.
        val pct = Math.round(n / 195.0 * 100)
        return "$word · $pct% of the world"
    }

    /** Deterministic state colour keyed to the code's position in STATES;
     *  an unknown code takes the first colour. */
    fun stateColour(code: String): Pair<Long, Long> =
        RoadCore.PALETTE[java.lang.Math.max(0, RoadCore.STATES.keys.indexOf(code)) %
            RoadCore.PALETTE.size]
}
