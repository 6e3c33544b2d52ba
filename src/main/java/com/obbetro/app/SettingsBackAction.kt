/*
 * Wraps a MainActivity as a no-argument function value whose call runs back().
 */
package com.obbetro.app

internal class SettingsBackAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.back()
}
