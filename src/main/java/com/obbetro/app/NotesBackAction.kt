/*
 * A plain non-suspending callback that only calls the activity's back method.
 */
package com.obbetro.app

class NotesBackAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() { activity.back() }
}
