package com.obbetro.app

import android.appwidget.AppWidgetManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obbetro.shared.J
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The home-screen widgets: picking a list for a List widget, and the rows the widgets draw. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<AtApp>()

    private fun waitFor(cond: () -> Boolean) = rule.until(cond)

    private fun list(tok: String?, name: String, vararg items: Map<String, Any?>): Long {
        val id = long_(o(Stand.call("POST", "/api/lists", J.obj("name" to name), tok)["list"])?.get("id"))!!
        for (i in items) Stand.call("POST", "/api/lists/$id/items", i, tok)
        return id
    }

    @Test fun aListPickedForAWidgetIsBoundAndItsOpenRowsAreDrawn() {
        val tok = s(Stand.signIn(app)["token"])
        val lid = list(tok, "Garage", J.obj("text" to "Oil"), J.obj("text" to "Tyres"))
        val tyres = a(Stand.call("GET", "/api/lists/$lid", token = tok)["items"])!!.map { o(it)!! }.first { it["text"] == "Tyres" }["id"]
        Stand.call("PATCH", "/api/items/$tyres", J.obj("checked" to true), tok)
        val pick = Intent(app, WidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 41)
        ActivityScenario.launch<WidgetConfigActivity>(pick).use {
            waitFor { rule.onAllNodesWithText("Garage").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("Garage").performClick()
            // The pick is kept at once; the list is then fetched for the widget to draw.
            assertEquals(lid, Widgets.listFor(app, 41))
            waitFor { blocking { app.repo.peek("/api/lists/$lid") } != null }
        }
        val view = blocking { Widgets.listView(app, lid) } as Widgets.ListView.Rows
        assertEquals("Garage" to listOf("Oil"), view.name to view.rows.map { it.text })
    }

    @Test fun theTodayWidgetShowsTodaysTasksWithTheirList() {
        val tok = s(Stand.signIn(app)["token"])
        val today = LocalDate.now().toString()
        list(tok, "Chores", J.obj("text" to "Water plants", "due_date" to today), J.obj("text" to "Someday"))
        blocking { app.repo.get("/api/today") }
        val rows = blocking { Widgets.todayRows(app) }
        assertEquals(listOf("Water plants" to "Chores"), rows.map { it.text to it.sub })
    }
}
