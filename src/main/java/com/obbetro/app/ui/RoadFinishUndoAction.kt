package com.obbetro.app.ui

/**
 * The finish toast's "Undo": finishes the trip again with force set, then reloads the store.
 */
internal fun roadFinishUndoAction(ctx: Ctx, trip: RTrip): suspend () -> Unit {
  // Undo sends the finish request again with force set, rather than reopening the trip.
  return {
    RoadApi.finish(ctx, trip.id, true)
    // The reload waits for the forced finish, so the store shows its result.
    RoadStore.reload(ctx)
  }
}
