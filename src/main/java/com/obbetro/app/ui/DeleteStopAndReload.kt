package com.obbetro.app.ui

// Deletes a stop, then reloads the road store.
internal suspend fun deleteStopAndReload(c: Ctx, st: RStop) {
    // Reload runs only after the delete succeeds; a failed delete throws past it.
    RoadApi.deleteStop(c, st.id); RoadStore.reload(c)
}
