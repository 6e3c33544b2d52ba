/*
 * Wraps openPin as a function value, either as a bound reference or as OpenPinRef, which forwards
 * each invoke to receiver.
 */
package com.obbetro.app

// function reference to openPin
fun MainActivity.openPinRef(): (Map<String, Any>) -> Unit = this::openPin

internal class OpenPinRef(private val receiver: MainActivity) : (Map<String, Any?>) -> Unit {

    override fun invoke(p1: Map<String, Any?>) {
        receiver.openPin(p1)
    }
}
