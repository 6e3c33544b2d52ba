/*
 * Drives the signed-out part of the app end to end. Each test prepares accounts, invites or
 * children straight on the backend through Stand, launches MainActivity (sometimes with a link
 * intent), and works the screen by test tags and text. It then checks the outcome in the app's
 * session and again by asking the backend. All tests share one server, so each account gets a
 * fresh address from Stand.email. Every wait is a waitUntil on tag counts or session state,
 * because sign-in, mail and setup answer asynchronously.
 */
package com.obbetro.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.obbetro.shared.J
import com.obbetro.shared.o
import com.obbetro.shared.s
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Signed out: each way in, setup and the intro, and signing out. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * An empty rule has no activity of its own: each test starts MainActivity through
     * Stand.launch, and the rule then reaches whatever that activity composes.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * A getter, so the application is read on each use rather than held in a field of the test
     * object.
     */
    private val app get() = ApplicationProvider.getApplicationContext<AtApp>()
    private val pw = "correct horse battery"

    /** An account with a password, made through the stand-in. */
    private fun account(email: String = Stand.email()): String {
        // newUser makes the account through the Google credential path, so it starts without a
        // password; the PATCH below gives it pw, with the confirmation equal to it.
        val token = s(Stand.newUser(email)["token"])
        Stand.call("PATCH", "/api/me/security", J.obj("password" to pw, "confirm" to pw), token)
        return email
    }

    /**
     * ACTION_VIEW aimed at MainActivity, with the mailed URL as the intent's data, the way a
     * tapped link would open the app.
     */
    private fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url), app, MainActivity::class.java)

    private fun signInWith(email: String, password: String) {
        rule.onNodeWithTag("email").performTextInput(email)
        rule.onNodeWithTag("pw").performTextInput(password)
        rule.onNodeWithTag("go").performClick()
        // Stops on either outcome: the sign-in screen gone (success) or an "err" node shown
        // (failure), so each caller asserts the case it expects; after 10 s it throws.
        rule.waitUntil(10_000) { rule.count("signin") == 0 || rule.count("err") > 0 }
    }

    @Test fun passwordSignInOpensTheApp() {
        val email = account()
        Stand.launch().use {
            signInWith(email, pw)
            assertTrue(app.session.signedIn)
            rule.onNodeWithTag("signin").assertDoesNotExist()
        }
    }

    @Test fun aWrongPasswordShowsTheServersError() {
        val email = account()
        Stand.launch().use {
            // With both fields still empty the button is disabled, checked before anything is
            // typed.
            rule.onNodeWithTag("go").assertIsNotEnabled()
            signInWith(email, "not the password")
            // The message is the one the server's error answer carries, shown on the sign-in
            // screen.
            rule.onNodeWithText("Wrong email or password.").assertExists()
            assertFalse(app.session.signedIn)
        }
    }

    @Test fun googleSignInOfANewUserRunsSetupAndTheIntro() {
        val email = Stand.email()
        // Chooses which account the Google button yields, as "email:name". A system property stays
        // set for the rest of the JVM, so later tests that need their own account set it again.
        System.setProperty("obbetro.google.account", "$email:Bo Ray")
        Stand.launch().use {
            rule.onNodeWithTag("google").performClick()
            rule.waitUntil(10_000) { rule.count("setup") > 0 }
            rule.onNodeWithTag("household").performTextInput("The Rays")
            rule.onNodeWithTag("setup-save").performClick()
            rule.waitUntil(10_000) { rule.count("intro") > 0 }
            rule.onNodeWithTag("intro-skip").performClick()
            rule.waitUntil(10_000) { rule.count("intro") == 0 }
        }
        // After the activity has closed, a Google sign-in with the same email gets a token for
        // that account, which reads /api/me to check what the screens saved.
        val token = s(Stand.call("POST", "/api/auth/google", J.obj("credential" to "stand-in:$email:Bo Ray"))["token"])
        val me = Stand.call("GET", "/api/me", token = token)
        assertEquals("The Rays", o(me["household"])?.get("name"))
        // Skipping the intro still records the greeting as seen; with ?. at each level, a missing
        // key ends as null and fails the equality instead of throwing.
        assertEquals(true, o(o(o(me["user"])?.get("help_seen"))?.get("seen"))?.get("greet"))
    }

    @Test fun aResetLinkByEmailSetsANewPassword() {
        val email = account()
        Stand.launch().use {
            rule.onNodeWithTag("forgot").performClick()
            rule.setText("forgot-email", email)
            rule.onNodeWithText("Send Link").performClick()
            // The notice confirms the request was made; the mail is read only after this activity
            // closes.
            rule.waitUntil(10_000) { rule.count("notice") > 0 }
        }
        // Stand.mail gives the newest mail to this address; its link is opened by a second launch,
        // and !! fails the test if no mail came.
        val url = s(Stand.mail(email)?.get("link"))!!
        Stand.launch(intent = link(url)).use {
            rule.onNodeWithTag("rpw").performTextInput("a brand new passphrase")
            rule.onNodeWithTag("rpw2").performTextInput("a brand new passphrase")
            rule.onNodeWithTag("rgo").performClick()
            // A successful reset lands back on sign-in with a note, checked on the next line.
            rule.waitUntil(10_000) { rule.count("signin") > 0 }
            rule.onNodeWithText("Password changed").assertExists()
        }
        // Logging in with the new passphrase proves the server now holds it.
        val r = Stand.call("POST", "/api/auth/login", J.obj("email" to email, "password" to "a brand new passphrase"))
        assertTrue(r["token"] != null)
    }

    @Test fun aKidSignsInWithTheCodeAParentMade() {
        val parent = s(Stand.newUser()["token"])
        val kid = o(Stand.call("POST", "/api/household/children", J.obj("display_name" to "Kit"), parent)["user"])!!
        // The parent's token makes a sign-in code for the child's id.
        val code = s(Stand.call("POST", "/api/users/${kid["id"]}/login-code", J.obj(), parent)["code"])!!
        Stand.launch().use {
            rule.onNodeWithTag("kid").performClick()
            rule.setText("kid-code", code)
            rule.onNodeWithTag("kid-go").performClick()
            // Waits on the session itself, since a kid signing in has no single screen tag to wait
            // for.
            rule.waitUntil(10_000) { app.session.signedIn }
            assertEquals("child", app.session.user?.get("kind"))
        }
    }

    @Test fun aKidSignsInWithTheUsernameAndPasswordAParentSet() {
        val parent = s(Stand.newUser()["token"])
        val kid = o(Stand.call("POST", "/api/household/children", J.obj("display_name" to "Leo"), parent)["user"])!!
        // The nanoTime suffix keeps the username unique on the shared server.
        val name = "leoN${System.nanoTime()}"
        Stand.call("PUT", "/api/users/${kid["id"]}/kid-login", J.obj("username" to name, "password" to "rocket77"), parent)
        Stand.launch().use {
            signInWith(name, "rocket77")
            assertTrue(app.session.signedIn)
            // Both ids are compared as text, so the numeric types from the two parses need not
            // match.
            assertEquals(kid["id"].toString(), app.session.user?.get("id").toString())
        }
    }

    /**
     * Three invites in one test: one joined with a password, one declined, one joined with Google.
     */
    @Test fun anInviteJoinsWithAPasswordOrIsDeclined() {
        val parent = s(Stand.newUser()["token"])
        val joiner = Stand.email("jo")
        Stand.call("POST", "/api/people/invite", J.obj("email" to joiner), parent)
        Stand.launch(intent = link(s(Stand.mail(joiner)?.get("link"))!!)).use {
            rule.waitUntil(10_000) { rule.count("jfirst") > 0 }
            rule.onNodeWithTag("jfirst").performTextInput("Jo")
            rule.onNodeWithTag("jpw").performTextInput(pw)
            rule.onNodeWithTag("jpw2").performTextInput(pw)
            rule.onNodeWithTag("jgo").performClick()
            rule.waitUntil(10_000) { app.session.signedIn }
        }
        assertTrue(Stand.call("POST", "/api/auth/login", J.obj("email" to joiner, "password" to pw))["token"] != null)

        val other = Stand.email("no")
        Stand.call("POST", "/api/people/invite", J.obj("email" to other), parent)
        // The invite token is read from the link before declining, to ask the server about it
        // afterwards.
        val token = Uri.parse(s(Stand.mail(other)?.get("link"))!!).getQueryParameter("token")!!
        // Clears the session the first join left, so the second link opens signed out.
        app.session.clear()
        Stand.launch(intent = link(s(Stand.mail(other)?.get("link"))!!)).use {
            rule.waitUntil(10_000) { rule.count("jdecline") > 0 }
            rule.onNodeWithTag("jdecline").performClick()
            // Declining asks for confirmation before it goes to the server.
            rule.onNodeWithTag("jdecline-ok").performClick()
            rule.waitUntil(10_000) { rule.count("signin") > 0 }
        }
        // After a decline, the join info for that token answers with an error.
        assertTrue(Stand.call("GET", "/api/join/info?token=$token")["error"] != null)

        val viaGoogle = Stand.email("gg")
        Stand.call("POST", "/api/people/invite", J.obj("email" to viaGoogle), parent)
        // The Google account is set to the invited address, so the join matches the invite.
        System.setProperty("obbetro.google.account", "$viaGoogle:Gil Grey")
        Stand.launch(intent = link(s(Stand.mail(viaGoogle)?.get("link"))!!)).use {
            // Waits until the join screen and its fields are shown before the tap by text.
            rule.waitUntil(10_000) { rule.count("join") > 0 && rule.count("jfirst") > 0 }
            rule.onNodeWithText("Join with Google").performClick()
            rule.waitUntil(10_000) { app.session.signedIn }
            assertEquals(viaGoogle, app.session.user?.get("email"))
        }
    }

    @Test fun signingOutReturnsToSignInWithNoDataLeft() {
        // Launches already signed in with a fresh account, then opens Settings straight from the
        // activity.
        Stand.launch(Stand.newUser()).use { sc ->
            sc.onActivity { it.go(com.obbetro.app.ui.Screen.Settings) }
            rule.onNodeWithTag("signout").performClick()
            rule.waitUntil(10_000) { rule.count("signin") > 0 }
            assertFalse(app.session.signedIn)
            // A null token shows the session was wiped, not only flagged signed out.
            assertNull(app.session.token)
        }
    }
}
