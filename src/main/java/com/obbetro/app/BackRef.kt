package com.obbetro.app

private class BackRef(private val receiver: MainActivity) : () -> Unit {

    /**
     * Callback that forwards to receiver.back with no arguments.
     */
    override fun invoke() {
        receiver.back()
    }
}
