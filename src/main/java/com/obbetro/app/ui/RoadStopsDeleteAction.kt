/*
 * Asks RoadApi to restore the stop, then reloads the plan's data in RoadStore.
 */
package com.obbetro.app.ui

class RoadStopsDeleteAction(private val plan: RpPlan, private val stop: RStop) {
    suspend fun run() {
        RoadApi.restoreStop(plan.c, stop.id); RoadStore.reload(plan.c)
    }
}
