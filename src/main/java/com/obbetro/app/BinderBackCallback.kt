/*
 * Another callable wrapper whose invocation simply delegates to activity.back().
 */
package com.obbetro.app

class BinderBackCallback(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.back()
}
