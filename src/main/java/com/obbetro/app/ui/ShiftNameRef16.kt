/*
 * A function object that maps a shift map to its nameOf result.
 */
package com.obbetro.app.ui

internal object ShiftNameRef16 : (Map<String, Any?>) -> String {
    override fun invoke(s: Map<String, Any?>): String = nameOf(s)
}
