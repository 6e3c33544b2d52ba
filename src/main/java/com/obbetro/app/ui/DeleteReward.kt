package com.obbetro.app.ui

/** Deletes the reward. */
suspend fun deleteReward(r: JObj, c: Ctx) {
    // The id goes into the path as it stands, and no note follows.
    c.w("DELETE", "/api/rewards/${r["id"]}")
}
