package com.obbetro.app

import java.net.URLEncoder

/**
 * n may hold '/', '?' or spaces; encoding keeps it one path segment.
 */
internal suspend fun deleteFieldName(activity: MainActivity, n: String) {
    // URLEncoder turns spaces into '+', but a path segment needs %20
    val enc = URLEncoder.encode(n, "UTF-8").replace("+", "%20")
    activity.w("DELETE", "/api/binder/field-names/$enc", null)
}
