/*
 * Adapts MainActivity.back into a no-argument function object that callers can invoke.
 */
package com.obbetro.app

internal class BackRef(private val receiver: MainActivity) : () -> Unit {

    override fun invoke() {
        receiver.back()
    }
}
