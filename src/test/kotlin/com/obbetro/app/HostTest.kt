/*
 * Exercises the app's work that runs without a screen of its own: a server change reaching an open
 * screen live, a due item turned into an alarm and then a notification whose Done action checks
 * it, a broadcast to ActionReceiver that names an item only by a token, and a Firebase message
 * handed straight to PushService. Robolectric shadows let the tests fire the scheduled alarm by
 * hand and read the notification tray. Since the work ends on other threads, each test polls the
 * server or the tray with waitFor until the expected state appears.
 */
package com.obbetro.app

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.obbetro.shared.J
import com.obbetro.shared.Offline
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What the app does without a screen of its own: live updates, alarms, notifications and their actions. */
@RunWith(RobolectricTestRunner::class)
class HostTest {
    /**
     * The compose rule is used here mostly for its until, which also polls conditions on the
     * server and the tray.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<AtApp>()
    private val nm get() = app.getSystemService(NotificationManager::class.java)

    /**
     * Notifications may not be posted on newer Android versions without this runtime permission,
     * so it is granted before every test.
     */
    @Before fun allowNotifications() { shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) }

    private fun waitFor(cond: () -> Boolean) = rule.until(cond)

    @Test fun aChangeMadeElsewhereReachesTheOpenScreenLive() {
        val me = Stand.newUser()
        Stand.launch(me).use {
            // Waits until the home has drawn its menu before the change is made.
            waitFor { rule.count("home-menu") > 0 }
            Thread.sleep(1000) // the event stream connects on its own thread
            // The list is made through the API, not the app, so its tile can reach the open home
            // only through the live event stream.
            val id = long_(o(Stand.call("POST", "/api/lists", J.obj("name" to "From the laptop"), s(me["token"]))["list"])?.get("id"))
            waitFor { rule.count("tile-$id") > 0 }
        }
    }

    @Test fun aDueItemRingsAsAReminderAndItsDoneActionTicksIt() {
        val me = Stand.newUser(); val tok = s(me["token"])
        val lid = o(Stand.call("POST", "/api/lists", J.obj("name" to "Bills"), tok)["list"])!!["id"]
        // A due time two hours ahead, written by Offline.iso.
        val due = Offline.iso(System.currentTimeMillis() + 2 * 3600_000L)
        val item = o(Stand.call("POST", "/api/lists/$lid/items", J.obj("text" to "Pay rent", "due_at" to due), tok)["item"])!!
        // Opens the app straight on the new list through a VIEW intent whose route fragment names
        // the list.
        val open = Intent(Intent.ACTION_VIEW, Uri.parse("https://tasks.example/#/list/$lid"), app, MainActivity::class.java)
        Stand.launch(me, open).use {
            val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
            waitFor { alarms.scheduledAlarms.isNotEmpty() }
            // Sends the first scheduled alarm's PendingIntent at once instead of letting two hours
            // pass.
            alarms.scheduledAlarms.first().operation!!.send()
            // Notifications are matched by the "android.title" extra, the platform's key for a
            // notification's title.
            waitFor { shadowOf(nm).allNotifications.any { it.extras.getString("android.title") == "Pay rent" } }
            val n = shadowOf(nm).allNotifications.first { it.extras.getString("android.title") == "Pay rent" }
            // The reminder must carry exactly two actions, Done first.
            assertEquals(listOf("Done", "Snooze 10 Min"), n.actions.map { it.title.toString() })
            // Sends Done's PendingIntent, as tapping that button would.
            n.actions[0].actionIntent.send()
            waitFor {
                val rows = a(Stand.call("GET", "/api/lists/$lid", token = tok)["items"])!!.map { o(it)!! }
                // The item must be saved as checked.
                rows.first { it["id"] == item["id"] }["checked"] == true
            }
        }
    }

    @Test fun aPushActionCarryingItsTokenIsDoneByTheServer() {
        val me = Stand.newUser(); val tok = s(me["token"])
        val lid = o(Stand.call("POST", "/api/lists", J.obj("name" to "Bills"), tok)["list"])!!["id"]
        val item = o(Stand.call("POST", "/api/lists/$lid/items", J.obj("text" to "Pay rent"), tok)["item"])!!
        Stand.launch(me).use {
            // As a push's Done button sends it: the token alone names the item.
            app.sendBroadcast(Intent(app, ActionReceiver::class.java).putExtra("action", "done").putExtra("t", "item:${item["id"]}"))
            // The server must show the item checked.
            waitFor { a(Stand.call("GET", "/api/lists/$lid", token = tok)["items"])!!.map { o(it)!! }.first { it["id"] == item["id"] }["checked"] == true }
        }
    }

    @Test fun aPushMessageIsShownInTheTray() {
        Stand.signIn(app)
        Push.channels(app)
        // Creates PushService through Robolectric, which runs its onCreate, so onMessageReceived
        // can be called directly.
        val svc = org.robolectric.Robolectric.setupService(PushService::class.java)
        // A data message with title, body, kind, nid and url; the tray is then checked for its
        // title.
        svc.onMessageReceived(RemoteMessage.Builder("to@push").setData(mapOf(
            "title" to "Bob added Milk", "body" to "Groceries", "kind" to "added", "nid" to "7", "url" to "#/list/1")).build())
        waitFor { shadowOf(nm).allNotifications.any { it.extras.getString("android.title") == "Bob added Milk" } }
    }
}
