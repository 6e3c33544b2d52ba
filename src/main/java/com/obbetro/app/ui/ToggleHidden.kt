/*
 * PUTs hidden as the opposite of truthy(m["hidden"]), which flips the current value; m itself is
 * not changed.
 */
package com.obbetro.app.ui

import com.obbetro.shared.J
import com.obbetro.shared.truthy

suspend fun ToggleHidden(ctx: Ctx, m: Map<String, Any?>): Unit {
    ctx.w("PUT", "/api/people/" + m["id"] + "/hidden", J.obj("hidden" to !truthy(m["hidden"])))
}
