/*
 * Function object that forwards each invite map unchanged to activity.acceptInvite.
 */
package com.obbetro.app

class AcceptInviteAction(private val activity: MainActivity) : (Map<String, Any?>) -> Unit {
    override fun invoke(invite: Map<String, Any?>) {
        activity.acceptInvite(invite)
    }
}
