package com.obbetro.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obbetro.app.ui.jobjs
import com.obbetro.shared.J
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy
import java.time.LocalDate
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The list's settings and list-wide actions from its ⋯ menu: notify, type, tidy, auto-sort, plan together,
 *  archive and delete; and the shifts list's calendar title mode. */
@RunWith(RobolectricTestRunner::class)
class ListSettingsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<AtApp>()
    private val auth = Stand.newUser()
    private val tok = s(auth["token"])!!

    private fun newList(name: String, kind: String = "todo") =
        long_(o(Stand.call("POST", "/api/lists", J.obj("name" to name, "kind" to kind), tok)["list"])?.get("id"))!!
    private fun page(lid: Long) = Stand.call("GET", "/api/lists/$lid", token = tok)
    private fun list(lid: Long) = o(page(lid)["list"])
    private fun open(lid: Long): ActivityScenario<MainActivity> =
        Stand.launch(auth, Intent(Intent.ACTION_VIEW, Uri.parse("https://tasks.example/#/list/$lid"), app, MainActivity::class.java))
    private fun until(cond: () -> Boolean) = rule.until(cond)
    private fun tap(tag: String) { until { rule.count(tag) > 0 }; runCatching { rule.onNodeWithTag(tag).performScrollTo() }; rule.onNodeWithTag(tag).performClick() }
    private fun menu(tag: String) { tap("listmenu"); tap(tag) }
    /** Flips the menu's switch [tag] once it reads [now]: the switch turns the list the app last loaded the other way. */
    private fun flip(tag: String, now: String) {
        tap("listmenu")
        until { rule.onAllNodes(hasTestTag(tag) and hasText(now)).fetchSemanticsNodes().isNotEmpty() }
        tap(tag)
    }

    @Test fun notifyWhenItemsAreAddedForMeAndForEveryone() {
        val lid = newList("Shop")
        open(lid).use { sc ->
            menu("lm-added")
            until { truthy(list(lid)?.get("added_push")) }
            rule.says(sc, "You will be notified when items are added")
            menu("lm-addedall")
            until { truthy(list(lid)?.get("added_push_default")) }
            flip("lm-added", "On")
            until { list(lid)?.get("added_push") == false }
        }
    }

    @Test fun changesTheTypeAndUndoesIt() {
        val lid = newList("Weekly")
        open(lid).use { sc ->
            menu("lm-type"); tap("type-grocery"); tap("type-change")
            until { list(lid)?.get("kind") == "grocery" }
            rule.says(sc, "Changed to Grocery")
            sc.onActivity { it.snack.currentSnackbarData?.performAction() }
            until { list(lid)?.get("kind") == "todo" }
        }
    }

    @Test fun tidyPastDaysOnTidiesAndOffStops() {
        val lid = newList("Days")
        val sec = long_(o(Stand.call("POST", "/api/lists/$lid/sections", J.obj("name" to "Yesterday", "date" to LocalDate.now().minusDays(1).toString()), tok)["section"])?.get("id"))!!
        val bins = long_(o(Stand.call("POST", "/api/lists/$lid/items", J.obj("text" to "Bins", "section_id" to sec), tok)["item"])?.get("id"))!!
        Stand.call("PATCH", "/api/items/$bins", J.obj("checked" to true), tok)
        open(lid).use { sc ->
            menu("lm-tidy")
            until { truthy(list(lid)?.get("tidy")) && jobjs(page(lid)["sections"]).isEmpty() }
            rule.says(sc, "Tidied Yesterday")
            menu("lm-tidynow")
            rule.says(sc, "Nothing to Tidy")
            flip("lm-tidy", "On")
            until { list(lid)?.get("tidy") == false }
        }
    }

    @Test fun clearsWhatAutoSortLearnedAndTurnsPlanTogetherOn() {
        val lid = newList("Groceries", "grocery")
        open(lid).use { sc ->
            menu("lm-autosort"); tap("confirm-autosort")
            rule.says(sc, "Auto-sort forgot what it learned")
            menu("lm-plan")
            until { truthy(list(lid)?.get("plan")) }
            rule.says(sc, "Plan Together On")
        }
    }

    @Test fun archivesAndDeletesFromTheListMenu() {
        val kept = newList("Old")
        val gone = newList("Spare")
        open(kept).use {
            menu("lm-archive"); tap("confirm-archive")
            until { truthy(list(kept)?.get("archived")) && rule.count("listmenu") == 0 }
        }
        open(gone).use {
            menu("lm-delete"); tap("del-ok"); tap("confirmdelete")
            until { page(gone)["error"] != null && rule.count("listmenu") == 0 }
        }
    }

    @Test fun aShiftsListsOwnerSetsTheCalendarTitleMode() {
        val lid = newList("Rota", "shifts")
        open(lid).use {
            tap("sh-remind"); tap("sh-title-both"); tap("sh-remindsave")
            until { o(Stand.call("GET", "/api/lists/$lid/shifts", token = tok)["settings"])?.get("title_mode") == "both" }
        }
    }
}
