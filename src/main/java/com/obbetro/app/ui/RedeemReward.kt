package com.obbetro.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.obbetro.shared.J
import com.obbetro.shared.long_

/** Cashes in the reward for the kid and adds its cost to the kid's
 *  locally tracked spent stars. */
suspend fun redeemReward(
    r: JObj, c: Ctx, k: JObj, spent: SnapshotStateMap<Long, Long>,
) {
    c.w("POST", "/api/rewards/${r["id"]}/redeem", J.obj("kid_id" to k["id"]))
    // Runs only after the request returns. A kid without a numeric id is not tracked, and a
    // missing cost adds 0.
    k["id"].long_()?.let { kid -> spent[kid] = (spent[kid] ?: 0) + (r["cost"].long_() ?: 0) }
    c.note("${r["title"]}: enjoy!")
}
