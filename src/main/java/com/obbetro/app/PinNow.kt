package com.obbetro.app

import com.obbetro.app.ui.AlwaysBuyPins
import com.obbetro.shared.J

/** Pins an item (POST /api/pins), then offers an undo toast that removes
 *  the pin again. */
internal suspend fun pinNow(
    app: MainActivity,
    t: Map<String, Any?>,
    shared: Boolean,
    ctx: String,
    alwaysOn: Boolean
) {
    // Only the pin is created here; the undo below deletes it using kind and ref_id, without the
    // shared flag.
    app.w("POST", "/api/pins", J.obj("kind" to "item", "ref_id" to t["id"], "shared" to shared))
    app.undo(AlwaysBuyPins.onMsg(ctx, alwaysOn)) {
        app.w("POST", "/api/pins/remove", J.obj("kind" to "item", "ref_id" to t["id"]))
    }
}
