package com.obbetro.app

import com.obbetro.shared.J

/** Hide or unhide one person. */
suspend fun MainActivity.setPersonHidden(pid: Long, h: Boolean) {
    // Unlike setListHidden, both states use PUT with the flag in the body.
    w("PUT", "/api/people/$pid/hidden", J.obj("hidden" to h))
}
