package com.obbetro.app

import java.net.URLEncoder

/**
 * For example, "due date" is sent as due%20date in the path.
 */
suspend fun deleteBinderFieldName(activity: MainActivity, n: String) {
    // Path segments need %20 rather than the form-style '+' for spaces
    activity.w("DELETE", "/api/binder/field-names/" + URLEncoder.encode(n, "UTF-8").replace("+", "%20"))
}
