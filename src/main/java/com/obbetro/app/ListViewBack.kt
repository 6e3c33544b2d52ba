/*
 * No-argument function object; each invocation delegates straight to activity.back.
 */
package com.obbetro.app

class ListViewBack(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.back()
    }
}
