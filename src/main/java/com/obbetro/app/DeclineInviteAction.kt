/*
 * Function object that forwards each invite map unchanged to activity.declineInvite.
 */
package com.obbetro.app

class DeclineInviteAction(private val activity: MainActivity) : (Map<String, Any?>) -> Unit {
    override fun invoke(invite: Map<String, Any?>) {
        activity.declineInvite(invite)
    }
}
