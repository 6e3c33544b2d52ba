package com.obbetro.app

/** Hide or unhide a list. */
suspend fun MainActivity.setListHidden(h: Boolean, lid: Long) {
    // h picks the method on one path: PUT hides, DELETE unhides.
    w(if (h) "PUT" else "DELETE", "/api/lists/$lid/hide")
}
