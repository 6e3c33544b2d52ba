package com.obbetro.app.ui

/** POST for a new reward, PATCH for a saved one; notes "Saved" once the
 *  write has answered. */
suspend fun saveReward(r: JObj, c: Ctx, body: Map<String, Any?>) {
    if (r["id"] == null) {
        c.w("POST", "/api/rewards", body)
    } else {
        c.w("PATCH", "/api/rewards/${r["id"]}", body)
    }
    // Runs only after the write returns, whichever verb was used.
    c.note("Saved")
}
