/*
 * Posts a vote for option o to question q's vote endpoint.
 */
package com.obbetro.app.ui

import com.obbetro.shared.J

internal suspend fun voteOption(c: Ctx, q: DecCore.Q, o: DecCore.Opt) {
    c.w("POST", "/api/decisions/${q.id}/vote", J.obj("option_id" to o.id))
}
