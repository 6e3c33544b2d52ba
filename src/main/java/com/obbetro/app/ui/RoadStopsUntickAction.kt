/*
 * Sends a patch that marks the stop done, with the finish time and coordinates taken from prev,
 * then reloads the plan's data in RoadStore.
 */
package com.obbetro.app.ui

import com.obbetro.shared.J

class RoadStopsUntickAction(private val plan: RpPlan, private val stop: RStop, private val prev: RStop) {
    suspend fun run() {
        RoadApi.patchStop(plan.c, stop.id, J.obj("done" to true, "done_ts" to RoadPlanMath.utcMs(prev.doneAt), "done_lat" to prev.doneLat, "done_lng" to prev.doneLng)); RoadStore.reload(plan.c)
    }
}
