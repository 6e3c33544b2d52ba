/*
 * Checks routing into MainActivity. A VIEW intent carrying a "#/" route opens its screen above
 * Home, and later go calls push more screens onto the activity's stack. A link whose query reports
 * an expired sign-in shows a message instead. Routes.parse turns route strings in several forms
 * into Screen values.
 */
package com.obbetro.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import com.obbetro.app.ui.Routes
import com.obbetro.app.ui.Screen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoutesTest {
    /**
     * The empty rule launches no activity: each test starts MainActivity itself through
     * Stand.launch and uses the rule only to find nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun aLinkOpensItsScreenAndRoutesNavigateOnToAnother() {
        val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<AtApp>()
        // The intent names MainActivity directly, and the screen to open is taken from the URL
        // fragment after "#/".
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://tasks.example/#/deleted"), app, MainActivity::class.java)
        Stand.launch(Stand.newUser(), link).use { sc ->
            rule.onNodeWithText("Snapshots").assertExists()
            // go takes an already parsed Screen, and Types is pushed on top of Deleted rather than
            // replacing it.
            sc.onActivity { it.go(Routes.parse("#/types")) }
            rule.onNodeWithTag("types-list").assertExists()
            // Home sits at the bottom although the link named only Deleted, so the expected stack
            // is Home, Deleted, Types in that order.
            sc.onActivity { assertEquals(listOf(Screen.Home, Screen.Deleted, Screen.Types), it.stack.toList()) }
        }
    }

    @Test fun anExpiredSignInLinkSaysSo() {
        val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<AtApp>()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://tasks.example/?link=expired"), app, MainActivity::class.java)
        // Stand.launch is called without a user, so no account is passed in for this run.
        Stand.launch(intent = link).use { sc -> rule.says(sc, "That sign-in link has expired or was already used.") }
    }

    @Test fun parseReadsNameAndId() {
        assertEquals(Screen.ListS(42), Routes.parse("#/list/42"))
        // The "#/" prefix is optional: a bare "list/42" parses the same.
        assertEquals(Screen.ListS(42), Routes.parse("list/42"))
        assertEquals(Screen.Shop(7), Routes.parse("https://tasks.example/#/shop/7"))
        // A list route without an id falls back to Home, and a hash without a slash, as in
        // "#saved", is still read.
        assertEquals(Screen.Home, Routes.parse("#/list"))
        assertEquals(Screen.Notes, Routes.parse("#saved"))
    }
}
