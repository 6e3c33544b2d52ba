/*
 * Callable object handing each list map it receives to activity.openList.
 */
package com.obbetro.app

class ArchivedOpenListCallback(private val activity: MainActivity) : (Map<String, Any?>) -> Unit {
    override fun invoke(list: Map<String, Any?>) = activity.openList(list)
}
