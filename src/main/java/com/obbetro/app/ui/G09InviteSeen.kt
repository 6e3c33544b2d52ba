package com.obbetro.app.ui

/** Ids of invites already seen, kept client-side. */
object G09InviteSeen { val ids = mutableSetOf<Long>() }
