package com.obbetro.app.ui

import com.obbetro.shared.J

/** Rules for the star toggle on a to-do: when it shows, its hint, the
 *  request body and the toast after saving. */
object StarToggleRules {

    /** The hint shown next to the switch. */
    const val HINT = "A Kid Who Finishes it Earns One"

    /** Shown to a parent editing an existing plain to-do (no type, a
     *  positive id) when the family has at least one child. */
    fun show(
        isParent: Boolean,
        kind: String?,
        typeId: Any?,
        id: Long?,
        members: List<JObj>,
    ): Boolean {
        // Only a plain to-do gets the switch, so any typed item or other kind is excluded.
        if (!isParent || kind != "todo" || typeId != null) return false
        // A missing or non-positive id hides it, so it only shows on a saved to-do.
        if (id == null || id <= 0) return false
        return members.any { it["kind"] == "child" }
    }

    /** The request body carrying the switch's new state. */
    fun body(on: Boolean): JObj = J.obj("on" to on)

    /** The toast that echoes the switch's new state. */
    fun toast(on: Boolean): String =
        if (on) "Worth a star when a kid finishes it" else "No star for this one"
}
