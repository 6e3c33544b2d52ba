package com.obbetro.app.ui

/**
 * The finish toast's "Undo": reopens the trip, then reloads the store.
 */
internal fun roadFinishUndoAction(ctx: Ctx, trip: RTrip): suspend () -> Unit {
  // Undo sends the finish request with undo set ({"undo": true}), which reopens the trip.
  return {
    RoadApi.finish(ctx, trip.id, true)
    // The reload waits for the reopen, so the store shows its result.
    RoadStore.reload(ctx)
  }
}
