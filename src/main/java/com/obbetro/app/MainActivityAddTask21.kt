package com.obbetro.app

/** Wraps applying [change] to [item] as a suspend step. */
private fun task(change: (Map<String, Any?>) -> Unit, item: Map<String, Any?>): suspend () -> Unit = {
    change(item)
}
