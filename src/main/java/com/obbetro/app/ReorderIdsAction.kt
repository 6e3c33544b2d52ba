/*
 * PUTs an explicit list of ids to /api/pins/order, passing the pair "ids" to ids through J.obj
 * first.
 */
package com.obbetro.app

import com.obbetro.shared.J

internal class ReorderIdsAction(private val activity: MainActivity, private val ids: List<Any?>) : suspend () -> Unit {

    override suspend fun invoke() {
        var j = J.obj("ids" to ids)
        activity.w("PUT", "/api/pins/order", j)
    }
}
