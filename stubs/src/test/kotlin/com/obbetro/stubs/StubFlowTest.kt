// Stand-in for the app's real backend, used for development and tests.
// End-to-end paths through the real shared client (AtClient, SyncEngine, Flusher, Puller).
package com.obbetro.stubs

import com.obbetro.shared.Answer
import com.obbetro.shared.AtClient
import com.obbetro.shared.Flusher
import com.obbetro.shared.J
import com.obbetro.shared.ListPage
import com.obbetro.shared.ListsAnswer
import com.obbetro.shared.MemCursor
import com.obbetro.shared.MemTokenStore
import com.obbetro.shared.Models
import com.obbetro.shared.Offline
import com.obbetro.shared.Op
import com.obbetro.shared.OutboxStore
import com.obbetro.shared.SyncEngine
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.platformEngine
import com.obbetro.shared.s
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.net.HttpURLConnection
import java.net.URL

class StubFlowTest {
    private lateinit var server: StubServer

    @Before fun up() { server = StubServer.start(pingMs = 200) }
    @After fun down() { server.stop() }

    private fun client() = AtClient(platformEngine(), MemTokenStore(), "android", "Test Phone", VERSION, base = server.base)

    private suspend fun signedIn(email: String = "ana@example.com", name: String = "Ana"): AtClient =
        client().also { it.signIn("/api/auth/google", J.obj("credential" to "stand-in:$email:$name")) }

    private suspend fun newList(c: AtClient, name: String = "Groceries"): Long =
        long_(o(c.ok("POST", "/api/lists", Offline.stampWrite("POST", "/api/lists", J.obj("name" to name, "kind" to "grocery")))["list"])?.get("id"))!!

    /** The outbox a device keeps, in memory. */
    private class MemOutbox : OutboxStore {
        val ops = mutableListOf<Op>()
        private var seq = 0L
        private var map: Map<String, Long> = emptyMap()
        override suspend fun add(op: Op): Long { op.seq = ++seq; ops += op; return op.seq }
        override suspend fun put(op: Op) { ops.replaceAll { if (it.seq == op.seq) op else it } }
        override suspend fun all(): List<Op> = ops.toList()
        override suspend fun del(seq: Long) { ops.removeAll { it.seq == seq } }
        override suspend fun delIfRev(seq: Long, rev: Int): Boolean = ops.removeIf { it.seq == seq && it.rev == rev }
        override suspend fun idmap(): Map<String, Long> = map
        override suspend fun saveIdmap(m: Map<String, Long>) { map = HashMap(m) }
    }

    @Test fun signInCreateListAddTickAndReadBack() = runBlocking {
        val c = client()
        val first = c.call("POST", "/api/auth/google", J.obj("credential" to "stand-in:ana@example.com:Ana"))
        assertEquals(true, first.data!!["setup"])
        c.accept(first.data!!)
        val uid = long_(o(first.data!!["user"])!!["id"])!!
        val lid = newList(c)
        val item = o(c.ok("POST", "/api/lists/$lid/items", J.obj("text" to "Milk"))["item"])!!
        c.ok("PATCH", "/api/items/${item["id"]}", Offline.stampWrite("PATCH", "/api/items/${item["id"]}", J.obj("checked" to true)))
        c.ok("POST", "/api/lists/$lid/items", J.obj("text" to "Bread"))

        val page = Models.decode(ListPage.serializer(), c.ok("GET", "/api/lists/$lid"))
        // The new row goes before the first checked one.
        assertEquals(listOf("Bread", "Milk"), page.items.map { it.text })
        assertTrue(page.items[1].checked)
        assertEquals(uid, page.items[1].checked_by)
        val home = Models.decode(ListsAnswer.serializer(), c.ok("GET", "/api/lists"))
        assertEquals(listOf(1 to 1), home.lists.map { it.open to it.done })
        assertEquals(50, home.lists.single().progress)
        // Signing in again is the same account, no setup.
        assertEquals(false, client().call("POST", "/api/auth/google", J.obj("credential" to "stand-in:ana@example.com:Ana")).data!!["setup"])
    }

    @Test fun queuedCreateReplayedMakesOneRow() = runBlocking {
        val c = signedIn()
        val lid = newList(c)
        val body = Offline.stampWrite("POST", "/api/lists/$lid/items", J.obj("text" to "Eggs"))
        // Sent once online (the reply was lost), then queued and replayed by the sync engine.
        val online = c.call("POST", "/api/lists/$lid/items", body, s(body["client_id"]))
        val (op, _) = Offline.makeOp(1, "POST", "/api/lists/$lid/items", body, { null }, { emptyList() })
        val outbox = MemOutbox().apply { add(op) }
        val result = SyncEngine(c, outbox, MemCursor()).sync()
        assertEquals(1, result.push!!.sent)
        assertEquals(long_(o(online.data!!["item"])!!["id"]), result.push!!.idmap[op.tmp.toString()])
        val items = a(c.ok("GET", "/api/lists/$lid")["items"])!!
        assertEquals(1, items.count { o(it)!!["text"] == "Eggs" })
    }

    @Test fun anEditQueuedWhileARefusedSendWasOutIsStillSent() = runBlocking {
        val outbox = MemOutbox().apply { add(Op(method = "PATCH", path = "/api/items/7", body = J.obj("text" to "Eggs"), ts = 0)) }
        val sent = mutableListOf<Any?>()
        Flusher.flush(outbox) { op ->
            sent += op.body["text"]
            // The item is edited again while its first send is out, and the server refuses that send.
            if (op.rev == 0) { outbox.put(op.copy(rev = 1, body = J.obj("text" to "Brown eggs"))); Answer(422, J.obj("error" to "no")) }
            else Answer(200, J.obj())
        }
        assertEquals(listOf("Eggs", "Brown eggs"), sent)
        assertTrue(outbox.ops.isEmpty())
    }

    @Test fun changesAdvanceAfterWrite() = runBlocking {
        val c = signedIn()
        val cursor = MemCursor()
        val sync = SyncEngine(c, MemOutbox(), cursor)
        val before = sync.pull()
        assertFalse(before.changed)
        newList(c)
        val after = sync.pull()
        assertTrue(after.changes.isNotEmpty())
        assertFalse(after.reset)
        assertTrue(cursor.v > before.cursor)
    }

    @Test fun noTokenIsRefused() = runBlocking {
        val ans = client().call("GET", "/api/lists")
        assertEquals(401, ans.status)
        assertEquals("Sign in first", ans.data!!["error"])
    }

    @Test fun forgotMailResetThenPasswordSignIn() = runBlocking {
        val c = client()
        server.seed("bo@example.com", "first password 1", "Bo")
        assertEquals(401, c.call("POST", "/api/auth/login", J.obj("email" to "bo@example.com", "password" to "nope")).status)
        c.ok("POST", "/api/auth/forgot", J.obj("email" to "bo@example.com"))
        val mail = a(c.ok("GET", "/api/dev/mail?to=bo@example.com")["mail"])!!.map { o(it)!! }.single()
        val token = s(mail["link"])!!.substringAfter("token=")
        c.ok("POST", "/api/auth/reset", J.obj("token" to token, "password" to "second password 2", "confirm" to "second password 2"))
        assertEquals(401, c.call("POST", "/api/auth/login", J.obj("email" to "bo@example.com", "password" to "first password 1")).status)
        val ans = c.signIn("/api/auth/login", J.obj("email" to "bo@example.com", "password" to "second password 2"))
        assertEquals("Bo", ans.user!!.display_name)
    }

    @Test fun kidSignsInWithOneTimeCode() = runBlocking {
        val parent = signedIn()
        val kid = o(parent.ok("POST", "/api/household/children", J.obj("display_name" to "Kim"))["user"])!!
        val code = s(parent.ok("POST", "/api/users/${kid["id"]}/login-code")["code"])!!
        val k = client()
        val ans = k.signIn("/api/auth/kid", J.obj("code" to code.lowercase()))
        assertEquals(long_(kid["id"]), ans.user!!.id)
        assertEquals(401, client().call("POST", "/api/auth/kid", J.obj("code" to code)).status)
    }

    @Test fun invitedPersonJoinsAndSeesSharedList() = runBlocking {
        val ana = signedIn()
        val lid = newList(ana, "Trip")
        assertEquals(false, ana.ok("POST", "/api/lists/$lid/invite", J.obj("email" to "cy@example.com", "role" to "editor"))["added"])
        val token = s(o(a(ana.ok("GET", "/api/dev/mail?to=cy@example.com")["mail"])!!.single())!!["link"])!!.substringAfter("token=")
        val cy = client()
        assertEquals("people", cy.ok("GET", "/api/join/info?token=$token")["lane"])
        cy.signIn("/api/join", J.obj("token" to token, "first" to "Cy", "last" to "Dee", "phone" to "", "password" to "a long password"))
        val home = Models.decode(ListsAnswer.serializer(), cy.ok("GET", "/api/lists"))
        assertEquals(listOf("Trip"), home.shared_with_me.map { it.name })
        assertEquals(404, client().call("GET", "/api/join/info?token=$token").status)
    }

    @Test fun streamSendsChangeEvents() = runBlocking {
        val c = signedIn()
        val conn = URL("${server.base}/api/stream").openConnection() as HttpURLConnection
        conn.setRequestProperty("Authorization", "Bearer ${c.tokens.token}")
        conn.setRequestProperty("Accept", "text/event-stream")
        conn.readTimeout = 5000
        val lines = conn.inputStream.bufferedReader()
        assertEquals("event: hello", lines.readLine())
        newList(c)
        val seen = generateSequence { lines.readLine() }.first { it == "event: change" }
        assertNotNull(seen)
        conn.disconnect()
    }
}
