/*
 * Content-type function that gives null for every item it receives.
 */
package com.obbetro.app.ui

internal object CrewMaterialsNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
