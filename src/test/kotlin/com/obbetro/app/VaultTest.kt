package com.obbetro.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import com.obbetro.shared.J
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The private vault: unlock, its lists and entries, lock; and a normal list locked behind it. */
@RunWith(RobolectricTestRunner::class)
class VaultTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<AtApp>()
    private val ann = Stand.newUser()
    private val tok = s(ann["token"])!!

    /** A vault call as Ann's other device makes it, with the vault's session token [vt]. */
    private fun priv(method: String, path: String, body: Map<String, Any?>?, vt: String?): Map<String, Any?> {
        val b = HttpRequest.newBuilder(URI(Stand.base + path)).header("Content-Type", "application/json")
            .header("Authorization", "Bearer $tok").header("X-Private-Token", vt ?: "")
            .method(method, if (body == null) HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofString(J.str(body)))
        return J.parseObj(HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString()).body()) ?: J.obj()
    }
    /** Ann's vault set up in lock mode with a list "Bank" holding one entry, then locked (as the vault site does). */
    private fun vault(pass: String) {
        val vt = s(Stand.call("POST", "/api/private", J.obj("vault" to true, "mode" to "lock", "passcode" to pass, "ack" to true), tok)["token"])
        val lid = long_(o(priv("POST", "/api/private", J.obj("name" to "Bank"), vt)["list"])?.get("id"))!!
        priv("POST", "/api/private/$lid/items", J.obj("label" to "PIN", "value" to "4321"), vt)
        priv("POST", "/api/private/vault/lock", J.obj(), vt)
    }
    private fun until(cond: () -> Boolean) = rule.until(cond)
    private fun see(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(tag: String) { until { rule.count(tag) > 0 }; rule.onNodeWithTag(tag).performClick() }
    private fun tapText(text: String) { see(text); rule.onNodeWithText(text).performClick() }

    @Test fun unlocksWithThePasscodeShowsEntriesAndLocksAgain() {
        vault("secret1")
        Stand.launch(ann, Intent(Intent.ACTION_VIEW, Uri.parse("https://tasks.example/#/private"), app, MainActivity::class.java)).use { sc ->
            until { rule.count("vaultpass") > 0 }
            rule.setText("vaultpass", "wrong12"); tapText("Unlock")
            see("That passcode isn't right.")
            rule.setText("vaultpass", "secret1"); tapText("Unlock")
            tapText("Bank")
            see("4321")
            var vt: String? = null; sc.onActivity { vt = it.app.vault.token }
            assertEquals(listOf("Bank"), a(priv("GET", "/api/private/vault", null, vt)["lists"])?.map { o(it)?.get("name") })
            tapText("LOCK")
            until { rule.count("vaultpass") > 0 }
            until { priv("GET", "/api/private/vault", null, vt)["code"] == "locked" }
        }
    }

    @Test fun aListLockedFromHomeOpensOnlyWithTheVaultPasscode() {
        vault("secret1")
        val lid = long_(o(Stand.call("POST", "/api/lists", J.obj("name" to "Secret"), tok)["list"])?.get("id"))!!
        Stand.call("POST", "/api/lists/$lid/items", J.obj("text" to "Ring"), tok)
        Stand.launch(ann).use {
            until { rule.count("tile-$lid") > 0 }
            rule.onNodeWithTag("tile-$lid").performTouchInput { swipeLeft() }
            tap("act-lock")
            until { Stand.call("GET", "/api/lists/$lid", token = tok)["code"] == "locked" }
            tap("tile-$lid")
            until { rule.count("lockgate") > 0 }
            rule.setText("lockpass", "secret1"); tap("lockgate-unlock")
            until { rule.count("lockgate-bio-no") > 0 || rule.count("lockgate") == 0 }
            if (rule.count("lockgate-bio-no") > 0) tap("lockgate-bio-no")
            see("Ring")
        }
    }

    @Test fun aNewUserSetsUpTheVaultMakesAListAddsAnEntryAndLocks() {
        Stand.launch(ann, Intent(Intent.ACTION_VIEW, Uri.parse("https://tasks.example/#/private"), app, MainActivity::class.java)).use { sc ->
            until { rule.count("vaultset1") > 0 }
            rule.setText("vaultset1", "secret9"); rule.setText("vaultset2", "secret9")
            tap("vaultack"); tapText("Set Up My Vault")
            until { rule.count("vaultnewlist") > 0 }
            rule.setText("vaultnewlist", "Cards"); tapText("Add List")
            until { rule.count("ventry-label") > 0 }
            rule.setText("ventry-label", "Visa"); rule.setText("ventry-value", "1234"); tapText("Add Entry")
            var vt: String? = null; sc.onActivity { vt = it.app.vault.token }
            val lists = a(priv("GET", "/api/private/vault", null, vt)["lists"])!!.map { o(it)!! }
            assertEquals(listOf("Cards"), lists.map { it["name"] })
            val items = { a(priv("GET", "/api/private/${long_(lists[0]["id"])}", null, vt)["items"])!!.map { o(it)!!["value"] } }
            until { items() == listOf("1234") }
            see("1234")
            tapText("LOCK")
            until { rule.count("vaultpass") > 0 }
            until { priv("GET", "/api/private/vault", null, vt)["code"] == "locked" }
        }
    }
}
