package com.obbetro.app.ui

import com.obbetro.shared.o

/** Updates the type when it already has an id, else creates it; then notes and refreshes. */
internal suspend fun saveType(
    c: Ctx,
    type: Map<String, Any?>,
    body: Map<String, Any?>,
    onChanged: () -> Unit,
) {
    // Any non-null id means an update; a missing or null id creates a new type.
    if (type["id"] != null) {
        c.w("PATCH", "/api/types/${type["id"]}", body)
        c.note("Type saved")
        onChanged()
        return
    }
    val json = c.w("POST", "/api/types", body) as Map<String, Any?>
    val created = o(json["type"])
    // Uses the submitted name when the response has no type or name.
    c.note("${created?.get("name") ?: body["name"]} type made")
    onChanged()
}
