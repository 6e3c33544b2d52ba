/*
 * PATCHes the template's name and data through w, then shows a saved note.
 */
package com.obbetro.app

import com.obbetro.shared.J

internal suspend fun MainActivity.saveTemplate(templateId: Long, name: String, data: Map<String, Any?>) {
    w("PATCH", "/api/templates/$templateId",
        J.obj("name" to name, "data" to data))
    note("Template saved")
}
