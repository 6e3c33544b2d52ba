/*
 * Exposes activity.back as a no-argument callable, via a class or a bound reference.
 */
package com.obbetro.app

internal class BackAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        run {
            activity.back()
        }
    }
}

internal fun backAction(activity: MainActivity) = activity::back
