package com.obbetro.app.ui

/** The plan's per-render data bundle: everything the plan reads, stamped once
 *  per render. */
class RpPlan(
    val c: Ctx,
    val f: RFull,
    val today: String,
    val reduce: Boolean,
    val open: (RpSheet) -> Unit,
    val setSub: (String) -> Unit,
    val haptic: () -> Unit,
    /** Whether a sheet is currently open, read at action time. */
    val sheetOpen: () -> Boolean,
) {
    val t: RTrip get() = f.trip
    val ph: String = RoadCore.phase(f.trip, today)
    val canPlan: Boolean get() = f.trip.canPlan
    /** Route order; visit N = positional index + 1. */
    val route: List<RStop> = RoadPlanMath.route(f.stops)

    /** Visit N — the stop's position in the route order. */
    fun num(s: RStop): Int = route.indexOfFirst { it.id == s.id } + 1
    /** Trip day N for a day. */
    fun dayN(d: String?): Int = RoadPlanMath.dayN(t.startDay, d)

    /** Spend on a stop over non-deleted expenses only. */
    fun spentAt(id: Long): Long =
        f.expenses
            .filter { (it.deletedAt ?: "").isEmpty() && it.stopId == id }
            .sumOf { it.amt }

    /** Resolve a stop by id against the live store first, falling back to the
     *  render argument. */
    fun stop(id: Long): RStop? =
        RoadStore.full.value?.stops?.firstOrNull { it.id == id }
            ?: f.stops.firstOrNull { it.id == id }
}
