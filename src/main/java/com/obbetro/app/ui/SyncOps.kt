package com.obbetro.app.ui

/**
 * Callbacks handed to the screens: [call] sends a write as `call(method, path, body, label)`,
 * [waiting] and [online] read the sync state.
 */
class SyncOps(
    val call: (method: String, path: String, body: Map<String, Any?>?, label: String?) -> Unit =
        { _, _, _, _ -> },
    val waiting: () -> Int = { 0 },
    val online: () -> Boolean = { true },
)
