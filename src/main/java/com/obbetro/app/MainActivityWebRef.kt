/*
 * Adapts MainActivity.web into a one-argument function object, forwarding the string unchanged.
 */
package com.obbetro.app

internal class MainActivityWebRef(private val receiver: MainActivity) : (String) -> Unit {

    override fun invoke(p1: String) {
        receiver.web(p1)
    }
}
