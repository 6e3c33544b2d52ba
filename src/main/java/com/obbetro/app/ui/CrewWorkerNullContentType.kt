/*
 * Always returns null, whatever argument it is given.
 */
package com.obbetro.app.ui

internal object CrewWorkerNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?) = null
}
