package com.obbetro.app

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.printToString
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obbetro.app.ui.HomeArrangeStore
import com.obbetro.shared.J
import com.obbetro.shared.a
import com.obbetro.shared.o
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpTimeoutException
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.ContinuationInterceptor

/**
 * Room's queries run on the main looper in UI tests. The compose rule runs the app's effects on an
 * unconfined dispatcher, so an effect that awaited a query went on on Room's own thread, and from
 * there it could touch the app's views; on a device the effect goes back to the main thread.
 */
private object RoomOnMain : TaskExecutor() {
    override fun executeOnDiskIO(runnable: Runnable) { Handler(Looper.getMainLooper()).post(runnable) }
    override fun postToMainThread(runnable: Runnable) { Handler(Looper.getMainLooper()).post(runnable) }
    override fun isMainThread(): Boolean = Looper.getMainLooper().isCurrentThread
}

/**
 * Compose's main dispatcher outlives a test here, and Robolectric drops the main looper's queue between tests: one
 * that ended with the dispatcher's turn still queued left it waiting for that turn for good, and with it Compose's
 * hand-over of state written outside a screen (GlobalSnapshotManager), so later tests' screens missed writes such
 * as a list's refresh or a share's people. Runs what it holds, as that turn would have, and lets it queue turns again.
 */
private fun freeComposeMain() {
    val d = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
    d.javaClass.getDeclaredMethod("performTrampolineDispatch").apply { isAccessible = true }.invoke(d)
    d.javaClass.getDeclaredField("scheduledFrameDispatch").apply { isAccessible = true }.setBoolean(d, false)
}

/** Test helpers around the stand-in backend that StandListener started. */
object Stand {
    private val n = AtomicInteger()
    /** A client of its own for each call: a connection kept from an earlier test was at times found closed under it. */
    private val http get() = HttpClient.newHttpClient()
    val base: String get() = System.getProperty("obbetro.base") ?: error("StandListener didn't start the stand-in")

    /** A fresh email for each call, so tests sharing one server never meet. */
    fun email(who: String = "ann"): String = "$who${n.incrementAndGet()}-${System.nanoTime()}@example.com"

    /** One request straight to the stand-in, outside the app. */
    fun call(method: String, path: String, body: Map<String, Any?>? = null, token: String? = null): Map<String, Any?> {
        val b = HttpRequest.newBuilder(URI(base + path)).header("Content-Type", "application/json")
            .method(method, if (method == "GET") HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofString(J.str(body ?: J.obj())))
        token?.let { b.header("Authorization", "Bearer $it") }
        return J.parseObj(send(b)) ?: J.obj()
    }

    /** Sends a request to the stand-in and gives the answer's body. A request that was once seen never to reach the
     *  server (its client waited forever) times out and is sent once more, on a new client. */
    fun send(b: HttpRequest.Builder): String {
        val req = b.timeout(Duration.ofSeconds(30)).build()
        return try { http.send(req, HttpResponse.BodyHandlers.ofString()).body() }
        catch (_: HttpTimeoutException) { http.send(req, HttpResponse.BodyHandlers.ofString()).body() }
    }

    /** A new account made through the Google stand-in credential: the auth answer. */
    fun newUser(email: String = email(), name: String = "Ann Lee"): Map<String, Any?> =
        call("POST", "/api/auth/google", J.obj("credential" to "stand-in:$email:$name"))

    /** Signs the app in with an auth answer, as a sign-in would. */
    fun signIn(app: AtApp, auth: Map<String, Any?> = newUser()): Map<String, Any?> { app.session.accept(auth); return auth }

    /** Opens the app as a user would (MainActivity), signed in with [auth] when given. */
    fun launch(auth: Map<String, Any?>? = null, intent: Intent? = null): ActivityScenario<MainActivity> {
        val app = ApplicationProvider.getApplicationContext<AtApp>()
        auth?.let { app.session.accept(it) }
        // A fresh start has no home layout in flight; the object outlives one test's app here.
        HomeArrangeStore.pending.value = null
        ArchTaskExecutor.getInstance().setDelegate(RoomOnMain)
        freeComposeMain()
        return ActivityScenario.launch(intent ?: Intent(app, MainActivity::class.java))
    }

    /** The newest mail the stand-in "sent" to [to]. */
    fun mail(to: String): Map<String, Any?>? = a(call("GET", "/api/dev/mail")["mail"])?.mapNotNull { o(it) }?.lastOrNull { it["to"] == to }
}

/**
 * Waits up to twenty seconds (a loaded two-core machine was seen to need more than ten) for [cond], turning the main looper (the app's coroutines resume on it) and,
 * while a test steps the clock by hand, the frames; on a timeout the screen as it stood is printed, to tell why.
 */
fun ComposeTestRule.until(cond: () -> Boolean) = try {
    waitUntil(20_000) { ShadowLooper.idleMainLooper(); if (!mainClock.autoAdvance) mainClock.advanceTimeByFrame(); cond() }
} catch (e: ComposeTimeoutException) { println(onAllNodes(isRoot()).printToString(Int.MAX_VALUE)); throw e }

/** Waits for the snackbar that says [part] (read from the host, as a toast can time out during a UI sync); the
 *  ones queued before it are swiped away (an undo offer waits for its own clock, which tests don't run). */
fun ComposeTestRule.says(sc: ActivityScenario<MainActivity>, part: String) = until {
    var m: String? = null
    sc.onActivity { a -> a.snack.currentSnackbarData?.let { d -> m = d.visuals.message; if (part !in m!!) d.dismiss() } }
    m?.contains(part) == true
}

/** How many nodes carry [tag] now: for waiting on a screen to come or go. */
fun ComposeTestRule.count(tag: String): Int = onAllNodesWithTag(tag).fetchSemanticsNodes().size

/** Sets a field's text without focusing it (a focused field in a dialog never lets Robolectric idle). */
fun ComposeTestRule.setText(tag: String, text: String) {
    until { count(tag) > 0 }
    onNodeWithTag(tag).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }
}

/**
 * Runs suspending app code off the main thread while the main looper keeps turning, as it does
 * on a device (the app posts work to the main thread and awaits it).
 */
fun <T> blocking(block: suspend () -> T): T {
    val f = CompletableFuture.supplyAsync { runBlocking { block() } }
    while (!f.isDone) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
    return f.get()
}
