/*
 * Exercises sharing a list as several users on one server: ann owns the lists, bob is a second
 * account, and a household child is made through the API. Controls are tapped in the share sheet,
 * and each change is checked by reading the list's members with ann's token. The second test
 * reaches the sheet from home's tile and from bob's shared pill, then has bob leave.
 */
package com.obbetro.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obbetro.app.ui.jobjs
import com.obbetro.shared.J
import com.obbetro.shared.idEq
import com.obbetro.shared.long_
import com.obbetro.shared.o
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sharing a list: the share sheet (invite, add, role, remove), reached from the list and from home, and leaving. */
@RunWith(RobolectricTestRunner::class)
class ListShareTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<AtApp>()
    private val ann = Stand.newUser()
    private val bob = Stand.newUser(name = "Bob Ray")

    private fun tok(u: Map<String, Any?>) = u["token"].toString()
    private fun uid(u: Map<String, Any?>) = long_(o(u["user"])?.get("id"))!!
    private fun newList(name: String) = long_(o(Stand.call("POST", "/api/lists", J.obj("name" to name), tok(ann))["list"])?.get("id"))!!
    private fun members(lid: Long) = jobjs(o(Stand.call("GET", "/api/lists/$lid", token = tok(ann))["list"])?.get("members"))
    /**
     * Gives null when the user is not a member, and the removal and leave checks wait for exactly
     * that.
     */
    private fun role(lid: Long, id: Long) = members(lid).firstOrNull { idEq(it["user_id"], id) }?.get("role")
    private fun open(u: Map<String, Any?>, lid: Long): ActivityScenario<MainActivity> =
        Stand.launch(u, Intent(Intent.ACTION_VIEW, Uri.parse("https://tasks.example/#/list/$lid"), app, MainActivity::class.java))
    private fun until(cond: () -> Boolean) = rule.until(cond)
    private fun tap(tag: String) { until { rule.count(tag) > 0 }; runCatching { rule.onNodeWithTag(tag).performScrollTo() }; rule.onNodeWithTag(tag).performClick() }

    @Test fun theShareSheetInvitesAddsSwitchesRolesAndRemoves() {
        val lid = newList("Garden")
        // A household child made by ann. The sheet offers the child directly by id, with no
        // invite.
        val mia = long_(o(Stand.call("POST", "/api/household/children", J.obj("display_name" to "Mia"), tok(ann))["user"])?.get("id"))!!
        open(ann, lid).use { sc ->
            tap("listmenu"); tap("lm-share")
            until { rule.count("sharesheet") > 0 }
            // An address with nothing after the @ shows the validation message and disables
            // sending.
            rule.setText("share-email", "bob@")
            rule.onNodeWithTag("share-email-err").assertTextEquals("Enter a Valid Email Address")
            rule.onNodeWithTag("share-send").assertIsNotEnabled()
            // The viewer role is picked before sending, so bob joins as a viewer.
            tap("share-viewer")
            rule.setText("share-email", o(bob["user"])?.get("email").toString())
            tap("share-send")
            until { role(lid, uid(bob)) == "viewer" }
            rule.says(sc, "Added to this list")
            // Tapping bob's role control changes him from viewer to editor on the server.
            tap("share-role-${uid(bob)}")
            until { role(lid, uid(bob)) == "editor" }
            tap("share-add-$mia")
            until { role(lid, mia) == "viewer" }
            tap("share-remove-$mia")
            // Waits for the child to leave the server's members and for the child's row to leave
            // the sheet.
            until { role(lid, mia) == null && rule.count("share-m-$mia") == 0 }
        }
    }

    @Test fun homesManageSharingAndTheSharedPillOpenTheSheetAndAMemberLeaves() {
        val lid = newList("Club")
        // Invited through the API before anything is launched. The manage sheet then lists bob,
        // and bob can open the list in the later steps.
        Stand.call("POST", "/api/lists/$lid/invite", J.obj("email" to o(bob["user"])?.get("email")), tok(ann))
        Stand.launch(ann).use {
            until { rule.count("tile-$lid") > 0 }
            // Swiping the home tile right brings up the actions that lead to act-share.
            rule.onNodeWithTag("tile-$lid").performTouchInput { swipeRight() }
            tap("act-share"); tap("sharing-manage")
            until { rule.count("share-m-${uid(bob)}") > 0 }
        }
        open(bob, lid).use {
            tap("lshared")
            // Bob sees ann in the sheet but no control to remove her.
            until { rule.count("share-m-${uid(ann)}") > 0 && rule.count("share-remove-${uid(ann)}") == 0 }
        }
        open(bob, lid).use {
            tap("listmenu"); tap("lm-leave"); tap("confirm-leave")
            // After leaving, bob no longer appears among the members the owner sees.
            until { role(lid, uid(bob)) == null }
        }
    }
}
