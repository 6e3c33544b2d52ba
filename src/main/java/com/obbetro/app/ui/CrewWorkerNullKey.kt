/*
 * Every input, including null, maps to a null result here.
 */
package com.obbetro.app.ui

internal object CrewWorkerNullKey : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?) = null
}
