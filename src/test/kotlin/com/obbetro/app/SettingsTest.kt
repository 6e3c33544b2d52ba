/*
 * Drives the settings, app lock and update screens end to end. Each test makes a fresh user, opens
 * MainActivity at a route, and acts on tagged nodes. It then polls the account through Stand.call
 * until the server holds the change. Every helper first waits for its tag to be composed, so no
 * tap or text entry runs against a node that is not there yet. Tests that change process-wide
 * objects, such as the Api's base field or UpdateState, set them back before finishing.
 */
package com.obbetro.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obbetro.app.ui.SyncState
import com.obbetro.app.update.UpdateState
import com.obbetro.shared.J
import com.obbetro.shared.Themes
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Settings (profile and look, security, notifications, help, lists and data, sync state), the
 * whole-app lock and the update sheet. Not tested, as they need a device: recording feedback audio,
 * picking a photo, installing an APK, and fingerprint unlock.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * A getter, so the application is fetched each time a test body uses it rather than when the
     * class is built.
     */
    private val app get() = ApplicationProvider.getApplicationContext<AtApp>()

    /**
     * u is the map Stand.newUser returns, and its token authorises every Stand.call made as that
     * user.
     */
    private fun tok(u: Map<String, Any?>) = u["token"].toString()
    /**
     * The account's email address is the key that Stand.mail is searched by.
     */
    private fun email(u: Map<String, Any?>) = o(u["user"])?.get("email").toString()
    /**
     * Reads the account back from /api/me, so assertions check what the server stored rather than
     * what the screen shows; the !! fails the test if the reply has no user.
     */
    private fun me(u: Map<String, Any?>) = o(Stand.call("GET", "/api/me", token = tok(u))["user"])!!
    /**
     * The route goes after "#/", and the s= query names the settings section a test works in.
     */
    private fun open(u: Map<String, Any?>, route: String) =
        Stand.launch(u, Intent(Intent.ACTION_VIEW, Uri.parse("https://tasks.example/#/$route"), app, MainActivity::class.java))
    private fun wait(cond: () -> Boolean) = rule.until(cond)
    /**
     * has waits until at least one node carries the tag, as counted by rule.count.
     */
    private fun has(tag: String) = wait { rule.count(tag) > 0 }
    /**
     * The match is on a substring, so see("Synced") also passes on longer text that contains it.
     */
    private fun see(text: String) = wait { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /** Taps a node of the settings page, scrolled into view. */
    private fun tap(tag: String) { has(tag); rule.onNodeWithTag(tag).performScrollTo().performClick() }
    /** Taps a node outside a scrolling page (a dialog's button, the lock). */
    private fun press(tag: String) { has(tag); rule.onNodeWithTag(tag).performClick() }
    private fun says(sc: ActivityScenario<MainActivity>, part: String) = rule.says(sc, part)
    /**
     * performTextReplacement clears the field before writing, so any earlier value is not kept.
     */
    private fun type(tag: String, text: String) { has(tag); rule.onNodeWithTag(tag).performScrollTo().performTextReplacement(text) }

    @Test fun nameAndThemeAreSavedToTheAccount() {
        val ann = Stand.newUser()
        // Any key in Themes.KEYS would do; the last one is used.
        val k = Themes.KEYS.last()
        open(ann, "settings?s=name").use {
            type("set-name", "Ann Smith")
            tap("set-name-save")
            wait { me(ann)["display_name"] == "Ann Smith" }
            // The theme buttons may be folded away: when none is composed, the look section is
            // opened first.
            if (rule.count("theme-$k") == 0) tap("sec-look")
            tap("theme-$k")
            wait { me(ann)["theme"] == k }
        }
    }

    @Test fun passwordChangeAndAccountDeletionRequest() {
        val ann = Stand.newUser()
        // Sets a known password over the API first, so the current-password field has a value to
        // match.
        Stand.call("PATCH", "/api/me/security", J.obj("password" to "old pass 123", "confirm" to "old pass 123"), tok(ann))
        open(ann, "settings?s=security").use {
            type("pw-cur", "old pass 123")
            type("pw-new", "new pass 456")
            tap("pw-save")
            // The change is proven by logging in with the new password and getting a token back.
            wait { Stand.call("POST", "/api/auth/login", J.obj("email" to email(ann), "password" to "new pass 456"))["token"] != null }
            tap("set-delete")
            // Dialog fields are filled with rule.setText, without the scroll that type performs.
            rule.setText("del-note", "Moving on")
            press("del-send")
            // Deletion is only requested here: the test checks that the confirmation mail arrived,
            // not that the account is gone.
            wait { Stand.mail(email(ann))?.get("subject") == "Confirm deleting your account" }
        }
    }

    @Test fun whatsAppIsLinkedWithTheMailedCodeAndRemoved() {
        val ann = Stand.newUser()
        // ch reads the WhatsApp channel from the server again on each call, so every wait sees
        // fresh state.
        val ch = { o(Stand.call("GET", "/api/notifications", token = tok(ann))["whatsapp"]) }
        open(ann, "settings?s=notif").use { sc ->
            tap("nc-link-whatsapp")
            rule.setText("nc-wa-num", "5551234567")
            press("nc-wa-send")
            wait { Stand.mail(email(ann))?.get("subject").toString().startsWith("WhatsApp") }
            // Takes the first run of six digits from the mailed body; the !! fails the test if the
            // mail or the code is missing.
            val code = Regex("\\d{6}").find(Stand.mail(email(ann))!!["body"].toString())!!.value
            rule.setText("nc-code", code)
            press("nc-code-ok")
            wait { truthy(ch()?.get("linked")) }
            // After linking, the list picker dialog appears, and Cancel closes it without saving
            // any choices.
            has("nc-pick-dlg")
            rule.onNodeWithText("Cancel").performClick()
            tap("nc-rm-whatsapp")
            press("nc-rm-ok")
            wait { !truthy(ch()?.get("linked")) }
            tap("push-test")
            // This run has no push registration, so the test push reports that the device is not
            // registered.
            says(sc, "This device isn't registered yet")
        }
    }

    @Test fun aListsTelegramChoiceIsSavedShownAndTurnedAllOff() {
        val ann = Stand.newUser()
        val lid = long_(o(Stand.call("POST", "/api/lists", J.obj("name" to "Garden"), tok(ann))["list"])?.get("id"))!!
        val link = s(Stand.call("POST", "/api/notifications/telegram/link", J.obj(), tok(ann))["url"])!!
        // The code is the link URL's start= value, and posting it to the dev route links Telegram
        // before the screen opens.
        Stand.call("POST", "/api/dev/telegram/start", J.obj("code" to link.substringAfter("start=")))
        // on(kind) finds this list's row in /api/notifications and reads the telegram flag under
        // that kind; first throws if the list is missing.
        val on = { kind: String -> truthy(o(a(Stand.call("GET", "/api/notifications", token = tok(ann))["lists"])!!
            .mapNotNull { o(it) }.first { long_(it["id"]) == lid }[kind])?.get("telegram")) }
        open(ann, "settings?s=notif").use {
            tap("nc-pick-telegram")
            // Switch tags follow nc-sw-<list id>-<kind>, matching the kinds that on reads.
            press("nc-sw-$lid-remind"); press("nc-pick-save")
            wait { on("remind") }
            // The saved choice comes back on: the dialog stays open with Telegram's saved line.
            has("nc-tg-msg")
            rule.onNodeWithTag("nc-sw-$lid-remind").assertIsOn()
            // A second save sends only the switch it changed; the first choice is kept.
            press("nc-sw-$lid-daily"); press("nc-pick-save")
            wait { on("daily") }
            assertTrue(on("remind"))
            rule.onNodeWithText("Cancel").performClick()
            tap("nc-off-telegram"); press("nc-off-ok")
            // Turning Telegram off must clear both kinds and remove the off button itself.
            wait { !on("remind") && !on("daily") && rule.count("nc-off-telegram") == 0 }
        }
    }

    @Test fun feedbackIsSentAndTipsAreReset() {
        val ann = Stand.newUser()
        // One tip is marked seen first, so the reset has something to clear.
        Stand.call("POST", "/api/help/seen", J.obj("key" to "list"), tok(ann))
        open(ann, "settings?s=help").use { sc ->
            tap("set-feedback")
            rule.setText("textdlg", "Love the lists")
            press("textok")
            says(sc, "Thanks, feedback sent")
            // No node tagged feedback is left, so the dialog has closed.
            assertEquals(0, rule.count("feedback"))
            tap("set-help-reset")
            // The comparison with true fails as well when help_seen or its seen map is missing.
            wait { o(o(me(ann)["help_seen"])?.get("seen"))?.isEmpty() == true }
        }
    }

    @Test fun aListIsHiddenAndADeveloperKeyMadeAndRevoked() {
        val ann = Stand.newUser()
        val lid = long_(o(Stand.call("POST", "/api/lists", J.obj("name" to "Garage"), tok(ann))["list"])?.get("id"))!!
        // hidden reads the list's hidden field again on each call; the check against true fails
        // while it is false or absent.
        val hidden = { a(Stand.call("GET", "/api/lists", token = tok(ann))["lists"])!!.mapNotNull { o(it) }.first { long_(it["id"]) == lid }["hidden"] }
        val keys = { a(Stand.call("GET", "/api/tokens", token = tok(ann))["tokens"])!!.mapNotNull { o(it) } }
        open(ann, "settings?s=lists").use {
            tap("lst-hide-$lid")
            wait { hidden() == true }
            tap("set-developer")
            press("dev-new")
            // The key-name field has no tag, so it is found as the one node that accepts text;
            // onNode fails if more than one matches.
            rule.onNode(hasSetTextAction()).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString("Backup script")) }
            rule.onNodeWithText("Make Key").performClick()
            wait { keys().any { it["name"] == "Backup script" } }
            has("dev-made")
            // The first key in the server's list is revoked, and it is the only key this test
            // made.
            press("dev-revoke-${keys().first()["id"]}")
            press("dev-revoke-ok")
            wait { keys().isEmpty() }
        }
    }

    @Test fun syncStateShowsWaitingChangesAndARefusedOneIsToldNotSaved() {
        val ann = Stand.newUser()
        open(ann, "settings").use { sc ->
            see("Synced")
            // No network: the change waits in the queue.
            val base = com.obbetro.app.data.Api::class.java.getDeclaredField("base").apply { isAccessible = true }
            val live = base.get(app.api)
            base.set(app.api, "http://127.0.0.1:9")
            // blocking runs the suspending write, and the id names no existing item, so the server
            // refuses it once the request is sent.
            blocking { app.repo.write("PATCH", "/api/items/999999999", J.obj("text" to "Gone")) }
            see("Offline · 1 Waiting")
            base.set(app.api, live)
            // sync replays the queue against the restored server; the refused op is reported as
            // Not Saved and no longer counts as waiting.
            blocking { app.repo.sync() }
            says(sc, "Not Saved")
            see("Synced")
        }
        // The label's order: offline outranks waiting, a stuck sign-in shows only with waiting ops.
        assertEquals("Offline", SyncState(online = false).label)
        // The waiting count is appended to the sign-in label.
        assertEquals("Sign In to Sync 2", SyncState(waiting = 2, authStuck = true).label)
        // A stuck sign-in with no waiting ops still reads Synced.
        assertEquals("Synced", SyncState(authStuck = true).label)
    }

    @Test fun appLockAsksForThePasscodeAfterBeingAway() {
        val ann = Stand.newUser()
        open(ann, "applock").use { sc ->
            type("al-pass", "2468")
            tap("al-on")
            wait { truthy(Stand.call("GET", "/api/app-lock", token = tok(ann))["on"]) }
            // A zero delay makes any absence lock the app.
            tap("al-delay-0")
            // Waits for both the server and app.appLock to hold the zero delay before the activity
            // is sent away.
            wait { long_(Stand.call("GET", "/api/app-lock", token = tok(ann))["delay_sec"]) == 0L && app.appLock.delaySec == 0 }
            // Moving to CREATED and back to RESUMED plays leaving and returning, which must bring
            // up the gate.
            sc.moveToState(Lifecycle.State.CREATED)
            sc.moveToState(Lifecycle.State.RESUMED)
            has("applock-gate")
            // A wrong passcode goes in first, to check that the error shows and the lock holds.
            rule.setText("applock-pass", "1111")
            press("applock-go")
            // The error line merges into the gate's clickable backdrop: it is looked for unmerged.
            wait { rule.onAllNodesWithTag("applock-err", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
            assertTrue("a wrong passcode keeps it locked", app.appLock.locked.value)
            rule.setText("applock-pass", "2468")
            press("applock-go")
            wait { rule.count("applock-gate") == 0 }
            assertFalse(app.appLock.locked.value)
        }
    }

    @Test fun aPublishedReleaseIsOfferedFromTheWordmarkAndPutOffUntilLater() {
        val ann = Stand.newUser()
        // A high version code is used so the release is offered over the running build.
        val rel = o(Stand.call("POST", "/api/dev/release", J.obj("version" to "99.0.0", "code" to 9_900_000L,
            "notes" to "- Faster lists", "url" to Stand.base + "/apk/99.apk", "sha256" to "ab".repeat(32), "size" to 10L))["release"])!!
        try {
            // UpdateState fields are process-wide, so all three are reset to no release, no sheet
            // and idle both before and after the test.
            UpdateState.avail.value = null; UpdateState.sheet.value = false; UpdateState.stage.value = "idle"
            open(ann, "settings?s=help").use {
                tap("wordmark")
                has("updsheet")
                see("obbetro 99.0.0 is ready")
                see("Faster lists")
                // Later closes the sheet but keeps the release, so the banner can open it again.
                press("later")
                wait { rule.count("updsheet") == 0 }
                press("updbanner")
                has("updsheet")
                assertNotNull(UpdateState.avail.value)
            }
        } finally {
            // Other tests share the stand-in: the release is withdrawn again.
            Stand.call("DELETE", "/api/dev/release/${rel["id"]}")
            UpdateState.avail.value = null; UpdateState.sheet.value = false; UpdateState.stage.value = "idle"
        }
        // After the delete, the latest release is no longer 99.0.0.
        assertTrue(s(Stand.call("GET", "/api/app/latest")["version"]) != "99.0.0")
    }
}
