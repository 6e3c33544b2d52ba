/*
 * Robolectric tests of the binder. Most tests seed a binder list, its folders and its pages over
 * the API with a fresh user's token. They then open the list by deep link in MainActivity and
 * drive the UI by test tag. Every UI step is followed by an until poll on the screen or on the
 * server's binder data, rather than an immediate assert. The last test calls BinderCore.search,
 * binderRows and PageBinder directly, with no UI.
 */
package com.obbetro.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obbetro.app.ui.BinderCore
import com.obbetro.app.ui.PageBinder
import com.obbetro.app.ui.ScanPhoto
import com.obbetro.app.ui.binderRows
import com.obbetro.app.ui.jobjs
import com.obbetro.shared.J
import com.obbetro.shared.idEq
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The binder: folders and pages, page fields, layouts and remembered field names, and the binder search. */
@RunWith(RobolectricTestRunner::class)
class BinderTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<AtApp>()
    /**
     * JUnit makes a new instance for each test, so each test gets its own user and token.
     */
    private val auth = Stand.newUser()
    /**
     * The !! fails the test at setup if sign-up returned no token.
     */
    private val tok = s(auth["token"])!!

    /**
     * Creates a list of kind binder and returns its id. The !! throws if the response has no list
     * id.
     */
    private fun binder(): Long = long_(o(Stand.call("POST", "/api/lists", J.obj("name" to "House", "kind" to "binder"), tok)["list"])?.get("id"))!!
    private fun folder(lid: Long, name: String): Long =
        long_(o(Stand.call("POST", "/api/lists/$lid/binder/folders", J.obj("name" to name), tok)["folder"])?.get("id"))!!
    /**
     * A null folder is sent as a null folder_id, and the vararg fields go as one list.
     */
    private fun page(lid: Long, title: String, folder: Long?, vararg fields: Map<String, Any?>, notes: String? = null): Long =
        long_(o(Stand.call("POST", "/api/lists/$lid/binder/pages", J.obj("title" to title, "folder_id" to folder,
            "fields" to fields.toMutableList<Any?>(), "notes" to notes), tok)["page"])?.get("id"))!!
    private fun field(id: String, name: String, value: String, type: String = "text") = J.obj("id" to id, "name" to name, "type" to type, "value" to value)
    private fun b(lid: Long) = Stand.call("GET", "/api/lists/$lid/binder", token = tok)
    /**
     * Reads the whole binder again on every call and picks one array by key, so polls always see
     * the server's current state.
     */
    private fun rows(lid: Long, key: String) = jobjs(b(lid)[key])

    /**
     * The route travels in the URL fragment; the helper returns only after the tree is on screen.
     */
    private fun open(lid: Long): ActivityScenario<MainActivity> =
        Stand.launch(auth, Intent(Intent.ACTION_VIEW, Uri.parse("https://tasks.example/#/list/$lid"), app, MainActivity::class.java))
            .also { until { rule.count("bd-tree") > 0 } }
    private fun until(cond: () -> Boolean) = rule.until(cond)
    /**
     * Waits for the tagged node to exist before clicking, since screens appear only after their
     * data loads.
     */
    private fun tap(tag: String) { until { rule.count(tag) > 0 }; rule.onNodeWithTag(tag).performClick() }
    private fun tapText(text: String) { until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }; rule.onNodeWithText(text).performClick() }
    /**
     * Targets the one text field inside the open dialog, not a tagged node.
     */
    private fun dialogText(text: String) =
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }

    @Test fun makesAFolderThenAPageInItWithAFieldAndNotes() {
        val lid = binder()
        open(lid).use {
            tap("bd-addfolder"); rule.setText("name", "Cars"); tap("ok")
            until { rows(lid, "folders").any { it["name"] == "Cars" } }
            // A new binder has just this folder, so the first row is Cars.
            val cars = long_(rows(lid, "folders").first()["id"])
            tapText("Cars")
            tap("bd-addpage"); rule.setText("name", "Honda"); tap("ok")
            until { rows(lid, "pages").any { it["title"] == "Honda" && idEq(it["folder_id"], cars) } }
            // The new page opens in the editor.
            tap("bd-addfield")
            // Tags carry the field's position, starting at 0.
            rule.setText("bd-fname-0", "Plate"); rule.setText("bd-fval-0", "ABC 123")
            rule.setText("bd-notes", "Service at www.example.com")
            tap("bd-save")
            // Both the notes and the field must land in the same page for the poll to pass.
            until { rows(lid, "pages").any { p -> p["notes"] == "Service at www.example.com" && jobjs(p["fields"]).any { it["name"] == "Plate" && it["value"] == "ABC 123" } } }
            until { rule.count("bd-view") > 0 }
            until { rule.onAllNodesWithText("ABC 123").fetchSemanticsNodes().isNotEmpty() }
            // Saving a field also records its name in field_names.
            assertTrue(jobjs(b(lid)["field_names"]).any { it["name"] == "Plate" })
        }
    }

    @Test fun aScanLandsInThePageNotesWithItsDetailsAndIsSaved() {
        val lid = binder()
        page(lid, "Phone", null, notes = "Bought in May")
        // ML Kit can't read photos here: the scan is handed a text file through ScanPhoto's stub uri.
        val f = java.io.File.createTempFile("scan", ".txt").apply { writeText("Pixel 8\nIMEI: 490154203237518\nhelp@example.com") }
        // Set before the list opens and cleared in finally, so a failing test does not leave the
        // stub for others.
        ScanPhoto.stubUri = Uri.fromFile(f)
        try {
            open(lid).use { sc ->
                tapText("Phone"); tap("bd-edit"); tap("bd-scan")
                // The two details are the email and the IMEI, both checked in the saved notes
                // below.
                rule.says(sc, "Added to Notes · 2 Details Found")
                tap("bd-save")
                // The old notes are kept, followed by a blank line, a "Scanned" heading that names
                // the file, and the details block.
                until { rows(lid, "pages").single()["notes"].toString().let { n ->
                    n.startsWith("Bought in May\n\nScanned ") && "· ${f.name}\n— Details Found —\nEmail: help@example.com" in n && "IMEI: 490154203237518" in n } }
            }
        } finally { ScanPhoto.stubUri = null; f.delete() }
        // A label with no colon: the slot digit takes no digit of the number (this one's check digit fails).
        assertEquals(listOf("490154203237519"), ScanParser.parse("IMEI 490154203237519").imeis)
    }

    @Test fun renamesMovesAndDeletesWithUndo() {
        val lid = binder()
        val cars = folder(lid, "Cars"); val home = folder(lid, "Home")
        val ins = page(lid, "Insurance", cars)
        open(lid).use { sc ->
            rule.onNodeWithContentDescription("More for Cars").performClick()
            tap("bd-m-rename"); dialogText("Autos"); tapText("Save")
            until { rows(lid, "folders").any { idEq(it["id"], cars) && it["name"] == "Autos" } }
            tapText("Autos")
            until { rule.count("bd-page") > 0 }
            rule.onNodeWithContentDescription("Page Menu").performClick()
            // The move target's tag carries the destination folder's id.
            tap("bd-m-move"); tap("bd-mv-$home")
            until { rows(lid, "pages").any { idEq(it["id"], ins) && idEq(it["folder_id"], home) } }
            rule.onNodeWithContentDescription("More for Autos").performClick()
            tap("bd-m-delete")
            until { rows(lid, "folders").none { idEq(it["id"], cars) } }
            rule.says(sc, "Autos Deleted")
            // Runs on the activity's thread and taps the snackbar's undo, which must bring the
            // folder back.
            sc.onActivity { it.snack.currentSnackbarData?.performAction() }
            until { rows(lid, "folders").any { idEq(it["id"], cars) } }
        }
    }

    @Test fun aPageSavedAsALayoutStartsTheNextPageAndAHeldLayoutIsDeleted() {
        val lid = binder()
        // The PIN field is of type hidden.
        page(lid, "Mum", null, field("1", "Phone", "555 0101"), field("2", "PIN", "1234", "hidden"))
        open(lid).use {
            tapText("Mum")
            until { rule.count("bd-view") > 0 }
            // The hidden value is absent until its value row is tapped.
            assertTrue(rule.onAllNodesWithText("1234").fetchSemanticsNodes().isEmpty())
            tap("bd-vval-1")
            rule.onNodeWithText("1234").assertExists()
            tap("bd-edit"); tap("bd-savelayout"); rule.setText("name", "Contact"); tap("ok")
            until { rows(lid, "layouts").any { it["name"] == "Contact" } }
            val layout = rows(lid, "layouts").first()
            // A layout keeps each field's name and type but no value.
            assertEquals(listOf(J.obj("name" to "Phone", "type" to "text"), J.obj("name" to "PIN", "type" to "hidden")), jobjs(layout["fields"]))
            tap("back"); until { rule.count("bd-view") > 0 }
            tap("back"); until { rule.count("bd-tree") > 0 }
            tap("bd-addpage"); rule.setText("name", "Dad"); tap("bnd-layout-${layout["id"]}"); tap("ok")
            until { rows(lid, "pages").any { it["title"] == "Dad" } }
            val dad = rows(lid, "pages").first { it["title"] == "Dad" }
            // A page started from the layout gets the same fields with empty values.
            assertEquals(listOf("Phone" to "", "PIN" to ""), jobjs(dad["fields"]).map { it["name"] to it["value"] })
            until { rule.count("bd-title") > 0 }
            tap("back"); until { rule.count("bd-view") > 0 }
            tap("back"); until { rule.count("bd-tree") > 0 }
            tap("bd-addpage")
            // A long press on a layout's chip in the new-page dialog deletes that layout.
            rule.onNodeWithTag("bnd-layout-${layout["id"]}").performTouchInput { longClick() }
            until { rows(lid, "layouts").isEmpty() }
        }
    }

    @Test fun aRememberedFieldNameIsSuggestedAndCanBeForgotten() {
        val lid = binder()
        page(lid, "Bank", null, field("1", "Account Number", "99"))
        page(lid, "Gym", null)
        // Field names are recorded for pages created through the API too, before any UI runs.
        assertTrue(jobjs(b(lid)["field_names"]).any { it["name"] == "Account Number" })
        open(lid).use {
            tapText("Gym"); tap("bd-edit"); tap("bd-addfield")
            rule.onNodeWithTag("bd-fname-0").performClick()
            // Clicking the empty name field brings up its suggestions, each with its own forget
            // button.
            until { rule.count("bd-fname-0-sug") > 0 }
            rule.onNodeWithContentDescription("Forget Account Number").performClick()
            until { jobjs(b(lid)["field_names"]).none { it["name"] == "Account Number" } }
        }
    }

    @Test fun searchFindsAPageByItsFieldAndOpensIt() {
        val lid = binder()
        val cars = folder(lid, "Cars")
        page(lid, "Honda", cars, field("1", "Plate", "XYZ 987"))
        page(lid, "Toyota", cars, field("1", "Plate", "QQQ 111"))
        open(lid).use {
            tap("bd-search"); rule.setText("bd-sq", "xyz")
            // "xyz" matches Honda's plate only, in any case, so exactly one result shows.
            until { rule.count("bd-result") == 1 }
            // The path crumb is merged into its result row, so it is found only in the unmerged
            // tree.
            rule.onNodeWithTag("bd-scrumb", useUnmergedTree = true).assertExists()
            tap("bd-result")
            until { rule.count("bd-view") > 0 }
            rule.onNodeWithText("Honda").assertExists()
        }
    }

    @Test fun searchRanksFoldersThenTitlesThenFieldsAndNeverMatchesSecrets() {
        val folders = listOf(J.obj("id" to 1L, "name" to "Bank Stuff"), J.obj("id" to 2L, "name" to "Old", "parent_id" to 1L))
        val pages = listOf(
            J.obj("id" to 10L, "title" to "Notes", "folder_id" to 2L, "fields" to mutableListOf<Any?>(J.obj("name" to "Where", "value" to "the bank on Main"))),
            J.obj("id" to 11L, "title" to "Bank Card", "folder_id" to 1L),
            J.obj("id" to 12L, "title" to "Card", "fields" to mutableListOf<Any?>(J.obj("name" to "PIN", "type" to "hidden", "value" to "bank"))),
        )
        val hits = BinderCore.search(folders, pages, "BANK")
        // Folder 1 matches by its name and ranks first, and page 11 by its title. Page 10 matches
        // by a field value. Page 12 matches only through its hidden PIN, so it is left out.
        assertEquals(listOf(1L, 11L, 10L), hits.map { it.id })
        // Page 10 sits in folder 2 ("Old"), whose parent is folder 1 ("Bank Stuff").
        assertEquals(listOf("Bank Stuff", "Old"), hits.last().path)
        assertEquals("Where: the bank on Main", hits.last().hit)
        // Tree rows: a folder's count covers its whole subtree, and an open empty folder gets a placeholder.
        val rows = binderRows(folders + J.obj("id" to 3L, "name" to "Empty"), pages, setOf(1L, 3L))
        // With folders 1 and 3 open, the rows are: folder 1, then its closed child folder 2 (so
        // page 10 is not listed), then page 11, folder 3, folder 3's empty placeholder (emptyIn
        // 3), and last the top-level page 12.
        assertEquals(listOf(1L, 2L, 11L, 3L, 3L, 12L), rows.map { it.id ?: it.emptyIn })
        // Folder 1 counts pages 10 and 11: page 10 sits in its child folder 2 and page 11 in
        // folder 1 itself.
        assertEquals(2, rows.first().count)
        // A new page is found by the title it was asked for, among pages not seen before.
        val pend = PageBinder.pending(2L, "Notes", pages.drop(1))
        // The pending record knows every page but page 10, so page 10 is the new "Notes" in folder
        // 2.
        assertEquals(10L, PageBinder.newPageId(pend, pages))
        // When every page is already known and none is titled X, no new page id is found.
        assertNull(PageBinder.newPageId(PageBinder.pending(2L, "X", pages), pages))
    }
}
