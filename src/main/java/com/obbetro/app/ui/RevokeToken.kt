/*
 * Passes a DELETE on the token's id path to c.w, then notes the revocation using the
 * caller-supplied name nm.
 */
package com.obbetro.app.ui

internal suspend fun revokeToken(c: Ctx, t: Map<String, Any?>, nm: String) {
    c.w("DELETE", "/api/tokens/" + t["id"])
    // Reached only after c.w returns, so an exception there skips this note.
    c.note("Revoked " + nm)
}
