package com.obbetro.app

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import com.obbetro.shared.J
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import java.time.Duration
import java.time.LocalDate
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The home-screen widgets as the host draws them from the app's cache, and what a tap on them does. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<AtApp>()
    private val host get() = shadowOf(AppWidgetManager.getInstance(app))

    /** WorkManager, which runs Glance's drawing, is one per process: each test's app gets its own, as a new process would. */
    @Before fun ownWorkManager() = WorkManagerImpl.setDelegate(WorkManagerImpl(app, app.workManagerConfiguration))

    private fun list(tok: String?, name: String, vararg items: Map<String, Any?>): Long {
        val id = long_(o(Stand.call("POST", "/api/lists", J.obj("name" to name), tok)["list"])?.get("id"))!!
        for (i in items) Stand.call("POST", "/api/lists/$id/items", i, tok)
        return id
    }

    /** Waits while the main looper and its clock run on (Glance draws there, paced by that clock). */
    private fun waitFor(cond: () -> Boolean) {
        repeat(500) { if (runCatching(cond).getOrDefault(false)) return; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) }
        error("Timed out; the last widget shows ${texts(ids.get())}")
    }

    /**
     * Puts a widget of [receiver]'s kind on the home screen, showing [listId] where one is picked: the host binds an id,
     * then the receiver updates it (by Glance's own update broadcast, as Robolectric hands the system's APPWIDGET_UPDATE
     * to every receiver that listens for it).
     */
    private fun place(receiver: Class<*>, listId: Long = 0): Int {
        val id = ids.incrementAndGet()
        val cn = ComponentName(app, receiver)
        host.addBoundWidget(id, AppWidgetProviderInfo().apply { provider = cn })
        if (listId > 0) Widgets.setList(app, id, listId)
        app.sendBroadcast(Intent(GlanceAppWidgetReceiver.ACTION_DEBUG_UPDATE).setComponent(cn))
        return id
    }

    private fun tree(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { tree(v.getChildAt(it)) } else emptyList()

    /** The views the host last drew for widget [id], laid out on an 800×1000 px cell (a list draws only the rows that fit). */
    private fun views(id: Int): List<View> = host.getViewFor(id)?.let { v ->
        val exactly = { px: Int -> View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY) }
        v.measure(exactly(800), exactly(1000)); v.layout(0, 0, 800, 1000); tree(v)
    } ?: emptyList()

    private fun texts(id: Int) = views(id).filterIsInstance<TextView>().map { it.text.toString() }

    /** Taps what stands nearest to [text] on widget [id] (a row's tick box beside it); the activity the tap starts. */
    private fun tap(id: Int, text: String): Intent {
        var v: View = views(id).first { it is TextView && it.text.toString() == text }
        while (!v.hasOnClickListeners()) (v.parent as View).let { p -> v = tree(p).firstOrNull { it.hasOnClickListeners() } ?: p }
        shadowOf(app).clearNextStartedActivities()
        v.performClick()
        return shadowOf(app).nextStartedActivity
    }

    @Test fun theTodayWidgetDrawsTodaysRowsAndItsTickDoesTheItem() {
        val tok = s(Stand.signIn(app)["token"])
        val lid = list(tok, "Chores", J.obj("text" to "Water plants", "due_date" to LocalDate.now().toString()), J.obj("text" to "Someday"))
        blocking { app.repo.get("/api/today") }
        val w = place(TodayWidgetReceiver::class.java)
        waitFor { texts(w).containsAll(listOf("Water plants", "Chores", "0 / 1")) }
        assertFalse("Someday" in texts(w))
        // The tick goes through Glance's trampoline activity, which the system starts, on to TickAction.
        @Suppress("UNCHECKED_CAST")
        tap(w, "Water plants").let { Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<Activity>, it).setup() }
        waitFor { "1 / 1" in texts(w) }
        waitFor { a(Stand.call("GET", "/api/lists/$lid", token = tok)["items"])!!.any { o(it)!!["text"] == "Water plants" && o(it)!!["checked"] == true } }
    }

    @Test fun theListWidgetAsksForAListThenDrawsThePickedListsOpenRows() {
        val tok = s(Stand.signIn(app)["token"])
        val lid = list(tok, "Garage", J.obj("text" to "Oil"), J.obj("text" to "Tyres"))
        val tyres = a(Stand.call("GET", "/api/lists/$lid", token = tok)["items"])!!.map { o(it)!! }.first { it["text"] == "Tyres" }["id"]
        Stand.call("PATCH", "/api/items/$tyres", J.obj("checked" to true), tok)
        val w = place(ListWidgetReceiver::class.java)
        waitFor { "Tap to Pick a List" in texts(w) }
        val pick = tap(w, "Tap to Pick a List")
        assertEquals(w, pick.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        ActivityScenario.launch<WidgetConfigActivity>(pick).use {
            rule.until { rule.onAllNodesWithText("Garage").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("Garage").performClick()
            waitFor { texts(w).containsAll(listOf("Garage", "Oil")) }
        }
        assertFalse("Tyres" in texts(w))
    }

    @Test fun theListWidgetSaysWhenItsListIsLockedOrGone() {
        val tok = s(Stand.signIn(app)["token"])
        val locked = list(tok, "Diary", J.obj("text" to "Dear"))
        Stand.call("PUT", "/api/lists/$locked/lock", J.obj("on" to true), tok)
        // Deleted on another device before this one ever fetched it.
        val gone = list(tok, "Old")
        Stand.call("DELETE", "/api/lists/$gone", token = tok)
        blocking { app.repo.get("/api/lists") }
        val l = place(ListWidgetReceiver::class.java, locked)
        val g = place(ListWidgetReceiver::class.java, gone)
        waitFor { "Open ObbeTro to Unlock it" in texts(l) && "This List is Gone. Tap to Pick Another" in texts(g) }
        assertFalse("Dear" in texts(l))
    }

    @Test fun theQuickAddAndVaultTilesOpenTheirScreens() {
        val me = Stand.signIn(app)
        val q = place(QuickAddWidgetReceiver::class.java)
        val v = place(VaultWidgetReceiver::class.java)
        waitFor { "Quick Add" in texts(q) && "Vault" in texts(v) }
        Stand.launch(me, tap(q, "Quick Add")).use { rule.until { rule.count("quick") > 0 } }
        Stand.launch(me, tap(v, "Vault")).use { rule.until { rule.count("vaultset1") > 0 } }
    }

    private companion object { val ids = AtomicInteger(100) }
}
