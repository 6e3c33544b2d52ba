package com.obbetro.app

// Auto-sort — DELETE /autosort/learned clears what the list's auto-sort has learned.
suspend fun MainActivity.listAutosortForget(id: Long) {
    // No body is sent; the list id alone selects what is cleared.
    w("DELETE", "/api/lists/$id/autosort/learned")
    note("Auto-sort forgot what it learned")
}
