/*
 * Sends a PATCH whose body carries only the new name.
 */
package com.obbetro.app

import com.obbetro.shared.J.obj

/** Rename a section. */
internal suspend fun MainActivity.renameSection(s: Map<String, Any?>, n: String) {
    w("PATCH", "/api/sections/${s["id"]}", obj("name" to n))
}
