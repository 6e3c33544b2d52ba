package com.obbetro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.obbetro.app.ui.Ctx
import com.obbetro.app.ui.AppLink
import com.obbetro.app.ui.CountdownsScreen
import com.obbetro.app.ui.BellScreen
import com.obbetro.app.ui.BellInvitesScreen
import com.obbetro.app.ui.HidePeopleRules
import com.obbetro.app.ui.PeopleScreen
import com.obbetro.app.ui.Routes
import com.obbetro.app.ui.Screen
import com.obbetro.app.ui.jobjs
import com.obbetro.app.ui.load

/** People and the household; hiding a person offers an undo that shows them again. */
@Composable
internal fun MainActivity.PeopleRoute(c: Ctx) {
    PeopleScreen(c) { pid, name -> undo(HidePeopleRules.hiddenToast(name)) { setPersonHidden(pid, false) } }
}

/** Countdowns. */
@Composable
internal fun MainActivity.CountdownsRoute(c: Ctx) { CountdownsScreen(c) }

/** The Bell: notifications, and a card for waiting invitations. */
@Composable
internal fun MainActivity.BellRoute(c: Ctx) {
    val (d, e) = c.load("bell", "/api/notifications")
    BellScreen(d, e, jobjs(d?.get("invites")).size, { back() }, { go(Screen.Invites) }) { url ->
        Routes.link(url).let { if (it is AppLink.Go) go(it.screen) else web(url) }
    }
}

/** Invitations waiting for an answer. */
@Composable
internal fun MainActivity.InvitesRoute(c: Ctx) {
    val (d, e) = c.load("invites", "/api/people/incoming")
    BellInvitesScreen(d, e, { back() }, { acceptInvite(it); refresh() }, { declineInvite(it); refresh() })
}
