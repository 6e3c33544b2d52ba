/*
 * Ignores its argument and returns null for every value passed.
 */
package com.obbetro.app.ui

internal object CrewHistoryNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?) = null
}
