/*
 * Passes DELETE for the template's path to w, then notes success.
 */
package com.obbetro.app

internal suspend fun MainActivity.deleteTemplate(id: Long) {
    w("DELETE", "/api/templates/$id")
    note("Template deleted")
}
