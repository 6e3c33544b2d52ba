/*
 * Forwards method, path and optional body unchanged to activity.w.
 */
package com.obbetro.app

internal suspend fun sendBinderRequest(activity: MainActivity, m: String, path: String, b: Map<String, Any?>?) {
    activity.w(m, path, b)
}
