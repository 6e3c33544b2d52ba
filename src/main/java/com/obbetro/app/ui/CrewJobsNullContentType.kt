/*
 * Whatever it receives, this function yields null as its result.
 */
package com.obbetro.app.ui

internal object CrewJobsNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?) = null
}
