package com.obbetro.app.ui

/** Ids of invites already seen, kept client-side. */
object InviteSeen { val ids = mutableSetOf<Long>() }
