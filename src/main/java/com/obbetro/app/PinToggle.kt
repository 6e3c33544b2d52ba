package com.obbetro.app

import com.obbetro.app.ui.AlwaysBuyPins
import com.obbetro.shared.J
import com.obbetro.shared.s

/** Unpins an item. If the response reports the item is still shared, that is
 *  noted; otherwise an undo toast re-creates the pin with the shared flag
 *  taken from [cur]. */
internal suspend fun pinToggle(
    app: MainActivity,
    t: Map<String, Any?>,
    ctx: String,
    alwaysOn: Boolean,
    cur: Map<String, Any?>
) {
    val r = app.w("POST", "/api/pins/remove", J.obj("kind" to "item", "ref_id" to t["id"])) as Map<String, Any?>
    val still = s(r["still_shared"])
    // note runs only when still_shared is present; the undo toast appears when it is absent or
    // when note returns null.
    if (still == null || app.note(AlwaysBuyPins.stillMsg(still)) == null)
        app.undo(AlwaysBuyPins.offMsg(ctx, alwaysOn)) {
            app.w(
                "POST",
                "/api/pins",
                J.obj("kind" to "item", "ref_id" to t["id"], "shared" to AlwaysBuyPins.undoShared(cur))
            )
        }
}
