/*
 * Exercises the app's own Repo against the Stand server, with no UI. A list and an item created
 * and changed through repo.write must come back through repo.get. A write made while offline must
 * be queued and then sent by sync exactly once. Each test runs inside blocking and signs in
 * through Stand first.
 */
package com.obbetro.app

import androidx.test.core.app.ApplicationProvider
import com.obbetro.shared.J
import com.obbetro.shared.a
import com.obbetro.shared.o
import com.obbetro.shared.s
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's own data layer (Api, Repo) against the stand-in, which the obbetro.base setting points at. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val app get() = ApplicationProvider.getApplicationContext<AtApp>()

    @Test fun aListAndItsItemsRoundTrip() = blocking {
        Stand.signIn(app)
        val id = o(app.repo.write("POST", "/api/lists", J.obj("name" to "Groceries", "kind" to "grocery"))["list"])!!["id"]
        val item = o(app.repo.write("POST", "/api/lists/$id/items", J.obj("text" to "Milk"))["item"])!!
        app.repo.write("PATCH", "/api/items/${item["id"]}", J.obj("checked" to true))
        val rows = a(app.repo.get("/api/lists/$id")["items"])!!.map { o(it)!! }
        assertEquals(listOf("Milk"), rows.map { it["text"] })
        assertEquals(true, rows[0]["checked"])
    }

    @Test fun aWriteMadeOfflineReachesTheServerExactlyOnce() = blocking {
        val token = s(Stand.signIn(app)["token"])
        val id = o(app.repo.write("POST", "/api/lists", J.obj("name" to "Chores", "kind" to "todo"))["list"])!!["id"]
        // With online set to false, the next write waits in the queue, and countWaiting counts it.
        app.repo.online.value = false
        app.repo.write("POST", "/api/lists/$id/items", J.obj("text" to "Bins out"))
        assertEquals(1, app.repo.countWaiting())
        app.repo.online.value = true
        // Syncing twice checks that the queued write is not sent again; the server ends with
        // exactly one item.
        app.repo.sync(); app.repo.sync()
        assertEquals(0, app.repo.countWaiting())
        val rows = a(Stand.call("GET", "/api/lists/$id", token = token)["items"])!!.map { o(it)!!["text"] }
        assertEquals(listOf("Bins out"), rows)
    }
}
