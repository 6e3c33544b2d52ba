/*
 * Drives the vault screens end to end for the one account each test instance makes. Helpers build
 * vault state straight on the backend, launch or unlock the app at the #/private link, and check
 * results both on screen and through the vault API with the session token the app itself holds.
 * priv sends the vault token in X-Private-Token beside the account's bearer token, which is how
 * vault calls are made outside the app; vault and sharer set up lock-mode vaults that way. Sharing
 * tests make keys with PrivateCrypto, so the test can seal, wrap and unwrap as another device
 * would. Passcodes, mailed codes and snackbar undos all pass through the same wait helpers.
 */
package com.obbetro.app

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obbetro.app.ui.Screen
import com.obbetro.app.ui.jobjs
import com.obbetro.shared.J
import com.obbetro.shared.PrivateCrypto
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import java.net.URI
import java.net.http.HttpRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The private vault: set up, unlock, lock (by hand and when idle), its lists and entries, their
 * history, passcode, mode, backup email and forgot flows, sharing entries; and a normal list
 * locked behind it.
 */
@RunWith(RobolectricTestRunner::class)
class VaultTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<AtApp>()
    /**
     * A new test instance per method gives each test a fresh account for ann.
     */
    private val ann = Stand.newUser()
    private val tok = s(ann["token"])!!

    /** A vault call as a user's other device makes it, with the vault's session token [vt]. */
    private fun priv(method: String, path: String, body: Map<String, Any?>?, vt: String?, token: String = tok): Map<String, Any?> {
        // Stand.call sets only the bearer header, so vault calls build their own request here and
        // go through Stand.send for its timeout and retry.
        val b = HttpRequest.newBuilder(URI(Stand.base + path)).header("Content-Type", "application/json")
            .header("Authorization", "Bearer $token").header("X-Private-Token", vt ?: "")
            .method(method, if (body == null) HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofString(J.str(body)))
        // An answer that isn't a JSON object becomes an empty map.
        return J.parseObj(Stand.send(b)) ?: J.obj()
    }
    /** Ann's vault set up in lock mode with a list "Bank" holding one entry, then locked (as the vault site does): the list's id. */
    private fun vault(pass: String): Long {
        // Making the vault in lock mode answers with a vault token, used by the calls below.
        val vt = s(Stand.call("POST", "/api/private", J.obj("vault" to true, "mode" to "lock", "passcode" to pass, "ack" to true), tok)["token"])
        val lid = long_(o(priv("POST", "/api/private", J.obj("name" to "Bank"), vt)["list"])?.get("id"))!!
        priv("POST", "/api/private/$lid/items", J.obj("label" to "PIN", "value" to "4321"), vt)
        // Locking leaves the test at the passcode prompt; the returned id is the Bank list's.
        priv("POST", "/api/private/vault/lock", J.obj(), vt)
        return lid
    }
    /** [who]'s vault in lock mode with a sharing identity, as the vault site makes one: its open token and the identity. */
    private fun sharer(who: Map<String, Any?>, pass: String): Pair<String, PrivateCrypto.Identity> {
        val t = s(who["token"])!!
        val vt = s(Stand.call("POST", "/api/private", J.obj("vault" to true, "mode" to "lock", "passcode" to pass, "ack" to true), t)["token"])!!
        // A fresh key pair: its public half is published below and its private half is wrapped
        // with the passcode.
        val id = PrivateCrypto.newIdentity()
        // id_ver 1 marks the first identity, and the wrapped parts from wrapIdentity are merged
        // into the body.
        priv("PUT", "/api/private/vault/identity", J.obj("pub_key" to id.pub, "id_ver" to 1L).apply { putAll(PrivateCrypto.wrapIdentity(id, null, pass)) }, vt, t)
        // The vault token and identity let a test act as this user and unwrap keys sent to them.
        return vt to id
    }
    private fun until(cond: () -> Boolean) = rule.until(cond)
    private fun see(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /** Taps what carries [tag] once it takes taps (a button waits while its screen is busy). */
    private fun tap(tag: String) {
        // Waits for an enabled node, since a tap on a disabled button would do nothing.
        until { rule.onAllNodes(hasTestTag(tag) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // performScrollTo fails when the node has no scrollable parent; runCatching lets such a
        // node be tapped where it is.
        runCatching { rule.onNodeWithTag(tag).performScrollTo() }
        rule.onNodeWithTag(tag).performClick()
    }
    private fun tapText(text: String) {
        until { rule.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // The same wait for an enabled node, matched by exact text.
        rule.onNodeWithText(text).performClick()
    }
    private fun type(tag: String, text: String) = rule.setText(tag, text)
    private fun vaultLink() = Intent(Intent.ACTION_VIEW, Uri.parse("https://tasks.example/#/private"), app, MainActivity::class.java)
    /** Opens #/private as [who] and unlocks it with [pass]. */
    private fun unlock(pass: String, who: Map<String, Any?> = ann): ActivityScenario<MainActivity> {
        // Launches signed in as who, straight at the vault.
        val sc = Stand.launch(who, vaultLink())
        type("vaultpass", pass); tapText("Unlock")
        // The settings button appears only once the vault is open.
        until { rule.count("vault-settings") > 0 }
        return sc
    }
    /**
     * Reads the token the app holds, on the main thread through onActivity; !! fails if the vault
     * isn't open.
     */
    private fun token(sc: ActivityScenario<MainActivity>): String { var vt: String? = null; sc.onActivity { vt = it.app.vault.token }; return vt!! }
    private fun undo(sc: ActivityScenario<MainActivity>, msg: String) {
        rule.says(sc, msg)
        // performAction runs the snackbar's action, here its undo.
        sc.onActivity { it.snack.currentSnackbarData?.performAction() }
    }
    private fun code(to: String, subject: String): String {
        // Waits until the newest mail to that address has this subject.
        until { Stand.mail(to)?.get("subject") == subject }
        // The first run of six digits in the body is the code.
        return Regex("\\d{6}").find(Stand.mail(to)!!["body"].toString())!!.value
    }

    @Test fun unlocksWithThePasscodeRevealsAndCopiesAnEntryAndLocksAgain() {
        vault("secret1")
        Stand.launch(ann, vaultLink()).use { sc ->
            type("vaultpass", "wrong12"); tapText("Unlock")
            see("That passcode isn't right.")
            rule.setText("vaultpass", "secret1"); tapText("Unlock")
            tapText("Bank")
            see("PIN")
            // The value stays hidden until Reveal is tapped.
            assertTrue(rule.onAllNodesWithText("4321").fetchSemanticsNodes().isEmpty())
            tapText("Reveal")
            see("4321")
            tapText("Copy")
            val clip = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Copy puts the value on the system clipboard; the wait reads it back.
            until { clip.primaryClip?.getItemAt(0)?.text?.toString() == "4321" }
            val vt = token(sc)
            // The app's own vault token works against the API, listing the one list.
            assertEquals(listOf("Bank"), a(priv("GET", "/api/private/vault", null, vt)["lists"])?.map { o(it)?.get("name") })
            tapText("LOCK")
            until { rule.count("vaultpass") > 0 }
            // After LOCK, the same token is refused with the code "locked".
            until { priv("GET", "/api/private/vault", null, vt)["code"] == "locked" }
        }
    }

    @Test fun aListLockedFromHomeOpensOnlyWithTheVaultPasscode() {
        vault("secret1")
        val lid = long_(o(Stand.call("POST", "/api/lists", J.obj("name" to "Secret"), tok)["list"])?.get("id"))!!
        Stand.call("POST", "/api/lists/$lid/items", J.obj("text" to "Ring"), tok)
        Stand.launch(ann).use {
            until { rule.count("tile-$lid") > 0 }
            // A left swipe shows the tile's actions, lock among them.
            rule.onNodeWithTag("tile-$lid").performTouchInput { swipeLeft() }
            tap("act-lock")
            // A locked list answers "locked" to the plain account token.
            until { Stand.call("GET", "/api/lists/$lid", token = tok)["code"] == "locked" }
            tap("tile-$lid")
            until { rule.count("lockgate") > 0 }
            rule.setText("lockpass", "secret1"); tap("lockgate-unlock")
            // After unlocking, the app may ask about biometrics; either that prompt shows or the
            // gate closes, and the prompt is dismissed if shown.
            until { rule.count("lockgate-bio-no") > 0 || rule.count("lockgate") == 0 }
            if (rule.count("lockgate-bio-no") > 0) tap("lockgate-bio-no")
            see("Ring")
        }
    }

    @Test fun aLockedListsForgotPasscodeMailsACodeAndANewPasscodeOpensIt() {
        vault("secret1")
        val lid = long_(o(Stand.call("POST", "/api/lists", J.obj("name" to "Secret"), tok)["list"])?.get("id"))!!
        Stand.call("POST", "/api/lists/$lid/items", J.obj("text" to "Ring"), tok)
        // Locked through the API here rather than by swiping.
        Stand.call("PUT", "/api/lists/$lid/lock", J.obj("on" to true), tok)
        Stand.launch(ann).use {
            tap("tile-$lid")
            tap("lockgate-forgot")
            tap("vforgot-next")
            // The code goes to the account's own email under this subject.
            type("vforgot-code", code(s(o(ann["user"])?.get("email"))!!, "Your Vault code")); tap("vforgot-next")
            type("vforgot-p1", "fresh12"); rule.setText("vforgot-p2", "fresh12"); tap("vforgot-next")
            see("Ring")
            // The old passcode no longer unlocks the vault.
            assertTrue(Stand.call("POST", "/api/private/vault/unlock", J.obj("passcode" to "secret1"), tok)["error"] != null)
        }
    }

    @Test fun aNewUserSetsUpTheVaultMakesRenamesDeletesAndRestoresAList() {
        // A new account has no vault, so the link opens setup.
        Stand.launch(ann, vaultLink()).use { sc ->
            type("vaultset1", "secret9"); rule.setText("vaultset2", "secret9")
            tap("vaultack"); tapText("Set Up My Vault")
            until { rule.count("vaultnewlist") > 0 }
            val vt = token(sc)
            // Set-up publishes the sharing identity.
            assertTrue(s(o(priv("GET", "/api/private/vault", null, vt)["identity"])?.get("pub_key")) != null)
            rule.setText("vaultnewlist", "Cards"); tapText("Add List")
            type("ventry-label", "Visa"); rule.setText("ventry-value", "1234"); tapText("Add Entry")
            // A lambda, so each call asks the server again.
            val names = { jobjs(priv("GET", "/api/private/vault", null, vt)["lists"]).map { it["name"] } }
            assertEquals(listOf("Cards"), names())
            val lid = long_(jobjs(priv("GET", "/api/private/vault", null, vt)["lists"])[0]["id"])
            // In lock mode the value is stored in plain form, so the server shows it.
            until { jobjs(priv("GET", "/api/private/$lid", null, vt)["items"]).map { it["value"] } == listOf("1234") }
            tapText("Reveal"); see("1234")
            tap("vlist-menu"); tap("vlist-rename")
            // The rename field is found as the one settable text inside a dialog.
            rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString("Cards 2")) }
            tapText("Save")
            until { names() == listOf("Cards 2") }
            see("Cards 2")
            tap("vlist-menu"); tap("vlist-delete")
            tap("vdel-ack"); tap("vdel-yes")
            until { names().isEmpty() }
            // The delete is offered back through the snackbar's undo.
            undo(sc, "Cards 2 Deleted")
            until { names() == listOf("Cards 2") }
            // Its card, not the snackbar that named it.
            until { rule.onAllNodesWithText("Cards 2").fetchSemanticsNodes().isNotEmpty() }
            // Locking by hand returns to the passcode prompt and locks the server session too.
            tapText("LOCK")
            until { rule.count("vaultpass") > 0 }
            until { priv("GET", "/api/private/vault", null, vt)["code"] == "locked" }
        }
    }

    @Test fun anEntryIsEditedDeletedWithUndoAndRestoredFromHistory() {
        val lid = vault("secret1")
        unlock("secret1").use { sc ->
            val vt = token(sc)
            val values = { jobjs(priv("GET", "/api/private/$lid", null, vt)["items"]).map { it["value"] } }
            tapText("Bank")
            tapText("PIN")
            type("vedit-value", "9999"); tap("vedit-save")
            // The edit counts as saved once the server has the new value and the sheet has closed.
            until { values() == listOf("9999") && rule.count("ventry-sheet") == 0 }
            tapText("More"); tap("vact-delete")
            until { values().isEmpty() }
            // The undo brings the deleted entry back for everyone.
            undo(sc, "Deleted for everyone")
            until { values() == listOf("9999") }
            see("PIN")
            tap("vlist-menu"); tap("vlist-history")
            // Newest first: the undelete, the delete, the edit, then the entry as it was made.
            tap("vsnap-3"); see("PIN ·")
            // Restoring the first snapshot brings back the value the entry was made with.
            tap("vhistory-restore")
            until { values() == listOf("4321") }
            tapText("Reveal"); see("4321")
        }
    }

    @Test fun anIdleVaultStopsShowingItsEntriesAndOfflineItSaysWhy() {
        vault("secret1")
        unlock("secret1").use { sc ->
            tapText("Bank"); tapText("Reveal"); see("4321")
            // Fifteen minutes pass; the app comes back to the front. A vault call that the unlock or Reveal started may
            // answer meanwhile and mark the vault used again, so the rewind and the resume repeat until it locks.
            until {
                // STARTED then RESUMED runs the app's return to the front, where the idle time
                // since lastUse is checked.
                sc.onActivity { it.app.vault.lastUse = 0L }
                sc.moveToState(Lifecycle.State.STARTED); sc.moveToState(Lifecycle.State.RESUMED)
                rule.count("vaultpass") > 0
            }
            // Once locked, the value is no longer on the screen.
            assertTrue(rule.onAllNodesWithText("4321").fetchSemanticsNodes().isEmpty())
            sc.onActivity { it.go(Screen.Home) }
            until { rule.count("vaultpass") == 0 }
            // Api's private base field is read by reflection and pointed at a local address where
            // the call fails; finally puts the live value back.
            val base = com.obbetro.app.data.Api::class.java.getDeclaredField("base").apply { isAccessible = true }
            val live = base.get(app.api)
            base.set(app.api, "http://127.0.0.1:9")
            try {
                sc.onActivity { it.go(Screen.Vault) }
                // Opening the vault without a connection shows this message.
                see("You're Offline. The Vault Needs a Connection.")
            } finally { base.set(app.api, live) }
        }
    }

    @Test fun aNewPasscodeThenTheEncryptedModeStillOpenTheEntries() {
        val lid = vault("secret1")
        unlock("secret1").use { sc ->
            tap("vault-settings")
            // The new passcode is typed twice.
            rule.setText("vpass-1", "secret2"); rule.setText("vpass-2", "secret2"); tap("vpass-save")
            rule.says(sc, "New passcode saved")
            tapText("LOCK")
            type("vaultpass", "secret2"); tapText("Unlock")
            tap("vault-settings")
            rule.setText("vmode-1", "secret3"); rule.setText("vmode-2", "secret3")
            rule.setText("vmode-q", "First pet?"); rule.setText("vmode-a", "Rex"); tap("vmode-ack"); tap("vmode-save")
            // Switching mode needs a new passcode, a question and its answer; the server reports
            // mode "enc" when done.
            until { o(Stand.call("GET", "/api/private", token = tok)["vault"])?.get("mode") == "enc" }
            rule.says(sc, "Your Vault is Now Encrypted")
            // Sealed on the server now: no plain value left.
            val item = jobjs(priv("GET", "/api/private/$lid", null, token(sc))["items"]).single()
            // Encrypted mode leaves the server an enc blob and no plain value.
            assertTrue(item["value"] == null && s(item["enc"]) != null)
            tapText("LOCK")
            type("vaultpass", "secret3"); tapText("Unlock")
            // The new passcode still opens the entry's old value.
            tapText("Bank"); tapText("Reveal"); see("4321")
        }
    }

    @Test fun aBackupEmailTakesTheForgotCodeAndTheRecoveryAnswerResetsAnEncryptedVault() {
        val backup = Stand.email("backup")
        Stand.launch(ann, vaultLink()).use { sc ->
            tap("vaultmode-enc")
            rule.setText("vaultset1", "secret9"); rule.setText("vaultset2", "secret9")
            rule.setText("vaultq", "First pet?"); rule.setText("vaulta", "Rex")
            tap("vaultack"); tapText("Set Up My Vault")
            type("vaultnewlist", "Cards"); tapText("Add List")
            type("ventry-label", "Visa"); rule.setText("ventry-value", "1234"); tapText("Add Entry")
            see("Visa")
            tap("back"); tap("vault-settings")
            rule.setText("vbackup-email", backup); tap("vbackup-send")
            // The backup address is verified by a code mailed to it.
            type("vbackup-code", code(backup, "Your Vault backup email")); tap("vbackup-verify")
            val backupNow = { Stand.call("GET", "/api/private", token = tok)["backup"] }
            // The server lists the backup address once it is verified.
            until { backupNow() == backup }
            see("Codes Can Also Go to $backup")
            tapText("LOCK")
            tap("vault-forgot")
            type("vforgot-email", backup); tap("vforgot-next")
            type("vforgot-code", code(backup, "Your Vault code")); tap("vforgot-next")
            // The answer is typed in lower case while setup used a capital, and the flow goes on.
            type("vforgot-answer", "rex"); tap("vforgot-next")
            type("vforgot-p1", "fresh12"); rule.setText("vforgot-p2", "fresh12"); tap("vforgot-next")
            // The reset passcode opens the encrypted entries.
            tapText("Cards"); tapText("Reveal"); see("1234")
            tap("back"); tap("vault-settings"); tap("vbackup-remove")
            // Removing the backup clears it on the server.
            until { backupNow() == null }
        }
    }

    @Test fun anEntrySharedByEmailReachesThemMayBeEditedByThemAndStopsForEveryone() {
        val bob = Stand.newUser(name = "Bob Ray")
        val (bobVt, bobId) = sharer(bob, "bobpass1")
        // Bob's inbox, read with his own account and vault tokens.
        val bobInbox = { jobjs(priv("GET", "/api/vault/inbox", null, bobVt, s(bob["token"])!!)["shares"]) }
        val lid = vault("secret1")
        unlock("secret1").use { sc ->
            // Unlocking made Ann's sharing identity.
            until { var made = false; sc.onActivity { made = it.app.vault.ident != null }; made }
            // Ann shares the entry from the app.
            tapText("Bank"); tapText("More"); tap("vact-share")
            rule.setText("vshare-email", s(o(bob["user"])?.get("email"))!!); tap("vshare-send")
            // Bob's key reached him: his own private key opens what was shared.
            until { bobInbox().singleOrNull()?.get("key") != null }
            val got = bobInbox().single()
            // Bob's private key unwraps the item key, which opens the sealed label.
            val k = PrivateCrypto.unwrapFrom(s(o(got["key"])!!["wrap"])!!, bobId.priv)
            assertEquals("PIN", PrivateCrypto.openText(k, s(got["s_label"])!!))
            // The entry now names how many people it is shared with.
            see("Shared with 1")
            tapText("More"); tap("vact-share")
            see("Pending")
            // The first person on the share gets edit rights.
            tap("vperson-edit-1")
            val people = { jobjs(priv("GET", "/api/vault/shares/${got["share_id"]}", null, token(sc))["people"]) }
            until { people().singleOrNull()?.get("can_edit") == true }
            // Stopping for everyone leaves Ann's entry with its plain value again.
            tap("vstop-ack"); tap("vstop-all")
            until { jobjs(priv("GET", "/api/private/$lid", null, token(sc))["items"]).singleOrNull()?.get("value") == "4321" }
            // Bob's inbox is empty after the stop.
            assertTrue(bobInbox().isEmpty())
        }
    }

    @Test fun aSharedEntryOpenedStraightAfterUnlockingShowsItsValueAndStopsForEveryoneKeepingIt() {
        val bob = Stand.newUser(name = "Bob Ray")
        // Bob needs an identity so a share can be made to him.
        sharer(bob, "bobpass1")
        // Ann's entry shared with Bob from the vault site: its text sealed under an item key wrapped to her.
        val (annVt, annId) = sharer(ann, "annpass1")
        val lid = long_(o(priv("POST", "/api/private", J.obj("name" to "Codes"), annVt)["list"])?.get("id"))!!
        val iid = long_(priv("POST", "/api/private/$lid/items", J.obj("label" to "Wifi", "value" to "pw123"), annVt)["id"])!!
        val k = PrivateCrypto.newItemKey()
        // The body carries the sealed label and value plus the item key wrapped to Ann's own
        // public key.
        priv("POST", "/api/private/$lid/items/$iid/share", J.obj("emails" to mutableListOf<Any?>(o(bob["user"])?.get("email")),
            "s_label" to PrivateCrypto.sealText(k, "Wifi"), "s_value" to PrivateCrypto.sealText(k, "pw123"),
            "key" to J.obj("id_ver" to 1L, "wrap" to PrivateCrypto.wrapTo(k, annId.pub))), annVt)
        // Locked so the app starts from a fresh unlock.
        priv("POST", "/api/private/vault/lock", J.obj(), annVt)
        unlock("annpass1").use { sc ->
            tapText("Codes")
            see("Wifi"); tap("ventry-$iid-reveal"); see("pw123")
            tap("ventry-$iid-more"); tap("vact-share"); tap("vstop-ack"); tap("vstop-all")
            // Stopping keeps the entry as Ann's plain entry with its label and value.
            until { jobjs(priv("GET", "/api/private/$lid", null, token(sc))["items"]).singleOrNull()?.let { it["label"] == "Wifi" && it["value"] == "pw123" } == true }
        }
    }

    @Test fun entriesSharedWithMeAreAcceptedLeftDeclinedAndTheirSenderBlockedAndUnblocked() {
        val bob = Stand.newUser(name = "Bob Ray")
        val bobUid = long_(o(bob["user"])?.get("id"))!!
        val annUid = long_(o(ann["user"])?.get("id"))!!
        val (bobVt, _) = sharer(bob, "bobpass1")
        // Bob's own list, where an accepted share is placed.
        val mine = long_(o(priv("POST", "/api/private", J.obj("name" to "Mine"), bobVt, s(bob["token"])!!)["list"])?.get("id"))!!
        priv("POST", "/api/private/vault/lock", J.obj(), bobVt, s(bob["token"])!!)
        // Ann shares three entries with Bob from the vault site: sealed under their own keys, one wrapped to each of them.
        val (annVt, annId) = sharer(ann, "annpass1")
        val lid = long_(o(priv("POST", "/api/private", J.obj("name" to "Home"), annVt)["list"])?.get("id"))!!
        // Three shares, each with its own item key; sid is each share's id.
        val shares = listOf("Wifi" to "pw123", "Alarm" to "0000", "Safe" to "1111").map { (label, value) ->
            val iid = long_(priv("POST", "/api/private/$lid/items", J.obj("label" to label, "value" to value), annVt)["id"])
            val k = PrivateCrypto.newItemKey()
            val sid = long_(priv("POST", "/api/private/$lid/items/$iid/share", J.obj("emails" to mutableListOf<Any?>(o(bob["user"])?.get("email")),
                "s_label" to PrivateCrypto.sealText(k, label), "s_value" to PrivateCrypto.sealText(k, value),
                "key" to J.obj("id_ver" to 1L, "wrap" to PrivateCrypto.wrapTo(k, annId.pub))), annVt)["share_id"])!!
            // The share's entry in Ann's needs list carries Bob's public key and the versions a
            // wrap must name.
            val need = jobjs(priv("GET", "/api/vault/needs", null, annVt)["needs"]).single { long_(it["share_id"]) == sid }
            // Ann answers that need by posting the item key wrapped to Bob.
            priv("POST", "/api/vault/keys", J.obj("keys" to mutableListOf<Any?>(J.obj("share_id" to sid, "key_ver" to need["key_ver"],
                "user_id" to bobUid, "id_ver" to need["id_ver"], "wrap" to PrivateCrypto.wrapTo(k, s(need["pub_key"])!!)))), annVt)
            sid
        }
        // The status of the one person on a share, as Ann sees it.
        val status = { sid: Long -> jobjs(priv("GET", "/api/vault/shares/$sid", null, annVt)["people"]).single()["status"] }
        unlock("bobpass1", bob).use { sc ->
            see("Ann Lee Shared \"Wifi\"")
            // Accepting puts the first share into Bob's list.
            tap("vinv-accept-${shares[0]}"); tap("vaccept-$mine")
            until { status(shares[0]) == "accepted" }
            see("From Ann Lee")
            tap("vshared-${shares[0]}-reveal"); see("pw123")
            tap("vshared-${shares[0]}-more"); tap("vact-remove"); tap("vremove-yes")
            // Removing an accepted entry marks it declined for the sender.
            until { status(shares[0]) == "declined" && rule.count("vremove-yes") == 0 }
            tap("back")
            tap("vinv-decline-${shares[1]}")
            // The declined row leaves the inbox first, so the next row's button stays where the tap goes.
            until { status(shares[1]) == "declined" && rule.count("vinv-${shares[1]}") == 0 }
            // Blocking the sender also declines that share.
            tap("vinv-block-${shares[2]}")
            until { status(shares[2]) == "declined" && rule.count("vinv-${shares[2]}") == 0 }
            tap("vault-settings"); tap("vunblock-$annUid")
            // Unblocking from settings empties Bob's block list.
            until { jobjs(priv("GET", "/api/vault/blocks", null, token(sc), s(bob["token"])!!)["blocks"]).isEmpty() }
        }
    }
}
