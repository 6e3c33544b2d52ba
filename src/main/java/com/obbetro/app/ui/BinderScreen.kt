/*
 * Shows one binder list. The folders, pages, layouts and saved field names are read from the
 * loaded data on each composition, while the selected folder, open page, edit flag, revealed
 * hidden fields, search and dialog state are remembered per listId. Folder and page changes go
 * through go, openPageView and openBinderFolder, which update these states together and save the
 * expanded folder ids to shared preferences. While a page is selected, BinderPageView replaces the
 * tree, and its editor holds local copies until Save. Every write leaves through tools or the
 * route's callbacks, and the reloaded data is what the next composition shows.
 */
package com.obbetro.app.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.app.ScanParser
import com.obbetro.shared.BinderNames
import com.obbetro.shared.J
import com.obbetro.shared.idEq
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import java.util.UUID

/** A tree row's page pick, kept as the open page: a tap on a page row opens its page view. */
private class RowPick(
    private val pages: List<Map<String, Any?>>, private val folder: MutableState<Long?>, private val open: MutableState<Set<Long>>,
    private val prefs: android.content.SharedPreferences, private val openKey: String, private val page: MutableState<Long?>,
    private val editing: MutableState<Boolean>, private val shown: MutableState<Set<String>>,
) : MutableState<TreeRow?> {
    /**
     * The getter always returns null, so the tree never sees a stored pick. Setting a row that has
     * an id opens that page through openPageView. A null row, or a row with no id, does nothing.
     */
    override var value: TreeRow?
        get() = null
        set(v) { v?.id?.let { openPageView(pages, folder, open, prefs, openKey, page, editing, shown, it) } }
    /**
     * Destructuring reads the same getter, so component1 is always null, and component2 routes
     * writes through the page-opening setter.
     */
    override fun component1(): TreeRow? = value
    override fun component2(): (TreeRow?) -> Unit = { value = it }
}

/**
 * A binder list: the folder tree (or the search hits) with the open folder's crumbs, and the open
 * page with its fields and notes, viewed or edited. Every write goes through [tools] or the
 * callbacks the route hands in.
 */
@Composable
fun BinderScreen(
    c: Ctx, listId: Long, list: Map<String, Any?>, data: Map<String, Any?>?, err: String?, tools: BinderTools,
    onFolder: (name: String, color: String, parent: Long?) -> Unit,
    onSave: (pageId: Long, body: Map<String, Any?>, done: (Boolean) -> Unit) -> Unit,
    onDeletePage: (pageId: Long) -> Unit,
    menu: @Composable RowScope.() -> Unit,
) {
    val p = LocalPalette.current
    val name = list["name"]?.toString() ?: "Binder"
    // Any role other than "viewer", including a missing role, allows editing.
    val canEdit = list["role"] != "viewer"
    val folders = jobjs(data?.get("folders"))
    val pages = jobjs(data?.get("pages"))
    val layouts = jobjs(data?.get("layouts"))
    val names = BinderNames.parse(data?.get("field_names"))
    // One preferences file serves every binder. Each binder's expanded folders are kept apart by
    // the listId in openKey.
    val prefs = remember { c.activity.getSharedPreferences("at_ui", Context.MODE_PRIVATE) }
    val openKey = "binder_open_$listId"
    val open = remember(listId) {
        // saveOpen stores the ids comma-joined. Pieces that are not numbers are dropped, so a
        // missing key gives "" and then an empty set, while "3,7" gives {3, 7}.
        mutableStateOf(prefs.getString(openKey, null).orEmpty().split(',').mapNotNull { it.toLongOrNull() }.toSet())
    }
    // Keyed on listId, so opening another binder starts with no folder, page, search or dialog
    // selected.
    val folder = remember(listId) { mutableStateOf<Long?>(null) }
    val page = remember(listId) { mutableStateOf<Long?>(null) }
    val editing = remember(listId) { mutableStateOf(false) }
    val shown = remember(listId) { mutableStateOf<Set<String>>(emptySet()) }
    val searching = remember(listId) { mutableStateOf(false) }
    val sq = remember(listId) { mutableStateOf("") }
    val menuRow = remember(listId) { mutableStateOf<TreeRow?>(null) }
    var renameRow by remember(listId) { mutableStateOf<TreeRow?>(null) }
    var moveRow by remember(listId) { mutableStateOf<TreeRow?>(null) }
    var newFolder by remember(listId) { mutableStateOf(false) }
    var newPage by remember(listId) { mutableStateOf(false) }
    // A page just asked for: opened for editing once the reload brings it (PageBinder).
    var made by remember(listId) { mutableStateOf<PageBinder.Pending?>(null) }

    // A search hit that pointed into this binder opens its page or folder.
    val jump = SearchJump.pending.value
    // Keyed on data arriving as well as on the jump, so a jump queued before loading runs once
    // data is present. The pending jump is cleared before it is acted on, so it fires once. A jump
    // for another list is left pending, and a page target takes precedence over a folder.
    LaunchedEffect(jump, data != null) {
        if (jump == null || jump.listId != listId || data == null) return@LaunchedEffect
        SearchJump.pending.value = null
        jump.page?.let { openPageView(pages, folder, open, prefs, openKey, page, editing, shown, it) }
            ?: jump.folder?.let { go(folder, page, editing, open, prefs, openKey, it) }
    }
    // Reruns each time the pages list changes. If newPageId finds the page recorded in made, the
    // pending entry is cleared so the page opens only once.
    LaunchedEffect(pages) {
        val m = made ?: return@LaunchedEffect
        PageBinder.newPageId(m, pages)?.let { id ->
            made = null
            openPageView(pages, folder, open, prefs, openKey, page, editing, shown, id)
            // Has to come after openPageView, which resets editing to false.
            editing.value = true
        }
    }
    // A page or folder gone from the binder (deleted here or elsewhere) is left.
    if (data != null && page.value != null && pages.none { idEq(it["id"], page.value) }) page.value = null
    if (data != null && folder.value != null && folders.none { idEq(it["id"], folder.value) }) folder.value = null

    // Back steps out one level at a time: an open page closes first, then search, and only then
    // does the screen itself go back.
    val leave: () -> Unit = {
        when {
            page.value != null -> { page.value = null; editing.value = false }
            searching.value -> { searching.value = false; sq.value = "" }
            else -> c.back()
        }
    }
    // Back is intercepted only while a page is open or search is on. Otherwise the system back
    // goes to c.back through normal handling.
    BackHandler(page.value != null || searching.value) { leave() }

    // When the selected page exists, its view replaces the whole tree. Tapping a crumb folder
    // there calls go, which clears the page and brings the tree back.
    val pg = pages.firstOrNull { idEq(it["id"], page.value) }
    if (pg != null) {
        BinderPageView(pg, folders, names, name, canEdit, editing, shown, tools, onSave, onDeletePage, leave, c.note) { id -> go(folder, page, editing, open, prefs, openKey, id) }
        return
    }

    val byId = folders.associateBy { long_(it["id"]) }
    // Walks parent_id links upward from the selected folder and then reverses them so the root
    // comes first. For folder 9 with parent 4 and root parent null, this gives [4, 9]. take(45)
    // caps the walk, so a loop in parent ids cannot make it endless.
    val path = generateSequence(folder.value?.let { byId[it] }) { long_(it["parent_id"])?.let { pid -> byId[pid] } }
        .take(45).toList().reversed()
    Page(name, sub = if (searching.value) "Search" else null, onBack = leave, menu = menu, actions = {
        IconButton({ searching.value = !searching.value; sq.value = "" }, Modifier.testTag("bd-search")) {
            Icon(if (searching.value) Icons.Filled.Close else Icons.Filled.Search, if (searching.value) "Close Search" else "Search This Binder", tint = p.text)
        }
    }) {
        ErrLine(err)
        // While data is null, the loading indicator shows only if there is no error; ErrLine above
        // already shows any error.
        if (data == null) { if (err == null) Loading(); return@Page }
        if (searching.value) {
            Column(Modifier.padding(horizontal = 16.dp)) {
                PlainField(sq.value, { sq.value = it }, "Search This Binder", id = "bd-sq")
            }
            val hits = BinderCore.search(folders, pages, sq.value)
            if (sq.value.isNotBlank() && hits.isEmpty()) Empty("Nothing in This Binder Matches")
            val hit = BinderHitContent(hits, searching, sq, open, prefs, openKey, pages, folder, page, editing, shown, folders, p,
                p.accent.copy(alpha = 0.25f), p.text)
            LazyColumn(Modifier.fillMaxSize().testTag("bd-hits"), contentPadding = PaddingValues(16.dp, 8.dp)) {
                // A hit's key joins its folder and id, for example "4-12", so hits from different
                // folders stay distinct.
                items(hits.size, key = BinderItemKeys({ h -> (h as BinderCore.Hit).let { "${it.folder}-${it.id}" } }, hits),
                    contentType = BinderItemContentTypes(BinderItemsNullContentType, hits)) { i -> hit(this, i) }
            }
            return@Page
        }
        Column(Modifier.padding(horizontal = 16.dp)) {
            BinderCrumbs(name, path, folder.value, Modifier.testTag("bd-crumbs")) { id ->
                if (id == null) openBinderFolder(folder, null, open, prefs, openKey) else go(folder, page, editing, open, prefs, openKey, id)
            }
            if (canEdit) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                RowBtn("+ Folder", tag = "bd-addfolder", modifier = Modifier.weight(1f)) { newFolder = true }
                RowBtn("+ Page", BtnKind.Primary, tag = "bd-addpage", modifier = Modifier.weight(1f)) { newPage = true }
            }
        }
        // Rows are built with the expanded folder ids, so collapsing or expanding a folder changes
        // this list.
        val rows = binderRows(folders, pages, open.value)
        if (rows.isEmpty()) Empty("Nothing here yet. Tap + Folder, then + Page.")
        val row = BinderItemContent(rows, p, canEdit, open, prefs, openKey, folder, menuRow,
            RowPick(pages, folder, open, prefs, openKey, page, editing, shown), editing, remember { mutableStateOf(0) })
        LazyColumn(Modifier.fillMaxSize().testTag("bd-tree"), contentPadding = PaddingValues(12.dp, 8.dp, 12.dp, 40.dp)) {
            // The prefixes keep folder and page keys from clashing when they share a number, for
            // example folder 5 "f5" and page 5 "p5". Placeholder rows are keyed by the folder they
            // sit in.
            items(rows.size, key = { i -> rows[i].let { r -> if (r.folder != null) "f${r.id}" else if (r.page != null) "p${r.id}" else "e${r.emptyIn}" } }) { i -> row(this, i) }
        }
    }

    menuRow.value?.let { r ->
        val isFolder = r.folder != null
        // The dialog title is the folder's name, or the page's title when the row is a page.
        val title = (r.folder?.get("name") ?: r.page?.get("title")).toString()
        val close = { menuRow.value = null }
        AlertDialog(onDismissRequest = close, modifier = Modifier.testTag("bd-menu"), title = { Text(title, color = p.text) },
            text = {
                Column {
                    TextRowBtn("Rename", tag = "bd-m-rename") { close(); renameRow = r }
                    TextRowBtn("Move To…", tag = "bd-m-move") { close(); moveRow = r }
                    // Each action closes this menu first. Rename and Move open their own dialogs
                    // through renameRow and moveRow.
                    TextRowBtn("Delete", tag = "bd-m-delete") { close(); r.id?.let { tools.delete(isFolder, it, title) } }
                }
            },
            confirmButton = {}, dismissButton = { DlgBtn(close, primary = false) { Text("Cancel") } })
    }
    renameRow?.let { r ->
        val isFolder = r.folder != null
        NameDialog(if (isFolder) "Rename Folder" else "Rename Page", if (isFolder) "Folder Name" else "Page Name",
            (r.folder?.get("name") ?: r.page?.get("title")).toString(), { renameRow = null }) { n ->
            renameRow = null
            // An empty result changes nothing; a non-empty name is sent to tools.rename.
            if (n.isNotEmpty()) r.id?.let { tools.rename(isFolder, it, n) }
        }
    }
    moveRow?.let { r ->
        val isFolder = r.folder != null
        // A folder can't go into itself or anything inside it.
        val inside = mutableSetOf<Long?>().apply { if (isFolder) { add(r.id); var grew = true
            while (grew) grew = folders.filter { long_(it["parent_id"]) in this && long_(it["id"]) !in this }.map { add(long_(it["id"])) }.isNotEmpty() } }
        // The current parent is parent_id for a folder and folder_id for a page. It is null at the
        // top level.
        val cur = long_(r.folder?.get("parent_id") ?: r.page?.get("folder_id"))
        val close = { moveRow = null }
        AlertDialog(onDismissRequest = close, modifier = Modifier.testTag("bd-move"), title = { Text("Move To…", color = p.text) },
            text = {
                Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                    val pick = { to: Long? -> close(); r.id?.let { tools.move(isFolder, it, to) } }
                    // The top-level target is offered only when the row is not already at the top
                    // level.
                    if (cur != null) TextRowBtn(name, tag = "bd-mv-top") { pick(null) }
                    // Passing every folder id as expanded lists the whole folder tree. The current
                    // parent and the moving folder's own subtree are then dropped, and each entry
                    // is indented two spaces per depth level.
                    binderRows(folders, emptyList(), folders.mapNotNull { long_(it["id"]) }.toSet())
                        .filter { it.folder != null && it.id !in inside && it.id != cur }
                        .forEach { f -> TextRowBtn("  ".repeat(f.depth) + f.folder!!["name"], tag = "bd-mv-${f.id}") { pick(f.id) } }
                }
            },
            confirmButton = {}, dismissButton = { DlgBtn(close, primary = false) { Text("Cancel") } })
    }
    // The title names the selected folder, which is the last crumb. The new folder is created
    // inside that folder, or at the root when none is selected.
    if (newFolder) BinderFolderDialog(path.lastOrNull()?.get("name")?.toString(), null, null, { newFolder = false },
        { c.note("Name the folder first") }) { n, color ->
        newFolder = false
        onFolder(n, color, folder.value)
    }
    if (newPage) BinderNewPageDialog(layouts, { newPage = false }, { c.note("Name the page first") }, { tools.deleteLayout(it) }) { title, layout ->
        newPage = false
        // The pending entry is recorded before addPage, so the pages effect above can recognise
        // the new page when the reload brings it. A null layout is sent as 0L.
        made = PageBinder.pending(folder.value, title, pages)
        tools.addPage(folder.value, title, layout ?: 0L)
    }
}

/** One page: its fields and notes to read (hidden values masked until shown, each copyable), or the editor. */
@Composable
private fun BinderPageView(
    pg: Map<String, Any?>, folders: List<Map<String, Any?>>, names: List<com.obbetro.shared.FieldName>, root: String,
    canEdit: Boolean, editing: MutableState<Boolean>, shown: MutableState<Set<String>>, tools: BinderTools,
    onSave: (Long, Map<String, Any?>, (Boolean) -> Unit) -> Unit, onDelete: (Long) -> Unit, onBack: () -> Unit,
    note: (String) -> Unit, onFolder: (Long) -> Unit,
) {
    val p = LocalPalette.current
    val clip = LocalClipboardManager.current
    // A page without a readable id renders nothing.
    val pid = long_(pg["id"]) ?: return
    val fields = bObjs(pg["fields"])
    val notes = s(pg["notes"]).orEmpty()
    val byId = folders.associateBy { long_(it["id"]) }
    // The same bounded upward walk as in BinderScreen, starting from the page's folder.
    val path = generateSequence(long_(pg["folder_id"])?.let { byId[it] }) { long_(it["parent_id"])?.let { x -> byId[x] } }.take(45).toList().reversed()
    // Copies the stored value, or "" when it is missing, and reports it by field name.
    val copy = { f: Map<String, Any?> ->
        clip.setText(AnnotatedString(f["value"]?.toString().orEmpty()))
        note("${f["name"]} Copied")
    }
    if (editing.value) {
        // The editor works on copies; nothing is written until Save.
        var title by remember(pid) { mutableStateOf(pg["title"]?.toString().orEmpty()) }
        var text by remember(pid) { mutableStateOf(notes) }
        val rows = remember(pid) { mutableStateListOf<Map<String, Any?>>().apply { addAll(fields) } }
        var fieldMenu by remember(pid) { mutableStateOf<Int?>(null) }
        var layoutDlg by remember(pid) { mutableStateOf(false) }
        // A scan (a photo, the camera or a file, read on this phone) lands at the end of the notes.
        val scan = rememberScanPhoto({ block, found ->
            val joined = ScanParser.append(text, block)
            // ScanParser.append returns null when the notes have no room. In that case the notes
            // stay unchanged and only a note is shown.
            if (joined == null) note("No Room Left in the Notes") else { text = joined; note(ScanParser.toast(found)) }
        }, note)
        // Compares the copies with the saved page. Field rows compare as maps, so reordering,
        // adding or changing any field counts as a change.
        val dirty = title != pg["title"]?.toString().orEmpty() || text != notes || rows.toList() != fields
        val cancel = discardGuard(dirty) { editing.value = false }
        // System back and the top bar's back both go through the discard guard.
        BackHandler { cancel() }
        Page("Edit Page", onBack = cancel) {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                PlainField(title, { title = it }, "Page Name", id = "bd-title")
                rows.forEachIndexed { i, f ->
                    BinderFieldEditor(f, i, names, rows.filterIndexed { k, _ -> k != i }.map { it["name"].toString() }, tools.forgetFieldName,
                        { rows[i] = it }, { copy(rows[i]) }, { fieldMenu = i })
                }
                // Once MAX_FIELDS rows exist, the add button is replaced by the limit message.
                if (rows.size < BinderCore.MAX_FIELDS) TextRowBtn("+ Field", tag = "bd-addfield") {
                    // A new field gets a random UUID id. The view uses that id to track whether a
                    // hidden value is revealed.
                    rows.add(J.obj("id" to UUID.randomUUID().toString(), "name" to "", "type" to "text", "value" to ""))
                } else Small("Up to ${BinderCore.MAX_FIELDS} fields on a page.")
                OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth().heightIn(min = 120.dp).testTag("bd-notes"),
                    label = { Text("Notes") }, colors = tfColors(), shape = Chamfer6)
                TextRowBtn("Scan Into Notes", tag = "bd-scan") { scan() }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    RowBtn("Save", BtnKind.Primary, tag = "bd-save", modifier = Modifier.weight(1f)) {
                        // A row with both its name and its value blank is dropped on save.
                        val kept = rows.filter { !s(it["name"]).isNullOrBlank() || !s(it["value"]).isNullOrBlank() }
                        // A blank title keeps the saved title. Each kept field is copied into a
                        // new object. Editing ends only when done reports success, so a failed
                        // save leaves the editor open with its edits.
                        onSave(pid, J.obj("title" to title.trim().ifEmpty { pg["title"] }, "fields" to kept.map { J.obj().apply { putAll(it) } }.toMutableList(),
                            "notes" to text)) { ok -> if (ok) editing.value = false }
                    }
                    // Enabled only while at least one row has a name, because unnamed rows are
                    // left out of the layout.
                    RowBtn("Save as Layout", tag = "bd-savelayout", enabled = rows.any { !s(it["name"]).isNullOrBlank() }, modifier = Modifier.weight(1f)) { layoutDlg = true }
                }
            }
        }
        fieldMenu?.let { i ->
            val close = { fieldMenu = null }
            AlertDialog(onDismissRequest = close, modifier = Modifier.testTag("bd-fieldmenu"),
                title = { Text(rows.getOrNull(i)?.get("name")?.toString()?.ifBlank { null } ?: "Field", color = p.text) },
                text = {
                    Column {
                        // Moving up takes the row out and reinserts it one place earlier. Removal
                        // checks the index in case the rows changed while the menu was open.
                        if (i > 0) TextRowBtn("Move Up", tag = "bd-f-up") { close(); rows.add(i - 1, rows.removeAt(i)) }
                        TextRowBtn("Remove Field", tag = "bd-f-remove") { close(); if (i < rows.size) rows.removeAt(i) }
                    }
                },
                confirmButton = {}, dismissButton = { DlgBtn(close, primary = false) { Text("Cancel") } })
        }
        // The count shown matches the rows saved below: only named rows, with a missing type saved
        // as "text".
        if (layoutDlg) BinderLayoutDialog(rows.count { !s(it["name"]).isNullOrBlank() }, { layoutDlg = false }, { note("Name the layout first") }) { n ->
            layoutDlg = false
            tools.saveLayout(n, rows.filter { !s(it["name"]).isNullOrBlank() }.map { J.obj("name" to it["name"], "type" to (it["type"] ?: "text")) })
        }
        return
    }
    Page(pg["title"]?.toString().orEmpty(), onBack = onBack, actions = {
        if (canEdit) RowBtn("Edit", tag = "bd-edit") { editing.value = true }
    }) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).testTag("bd-view"),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            BinderCrumbs(root, path, long_(pg["folder_id"])) { id -> if (id == null) onBack() else onFolder(id) }
            if (fields.isEmpty() && notes.isBlank()) Empty(if (canEdit) "Tap Edit to add fields and notes." else "Nothing on this page yet.")
            fields.forEachIndexed { i, f ->
                val key = f["id"]?.toString() ?: "$i"
                val v = f["value"]?.toString().orEmpty()
                // A hidden field is masked until its key is in shown. The key is the field id, or
                // the index when there is none. openPageView empties shown, so each page opens
                // fully masked.
                val hidden = f["type"] == "hidden" && key !in shown.value
                AtCard(Modifier.testTag("bd-vfield-$i")) {
                    Caps(f["name"]?.toString().orEmpty())
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(when { hidden -> BinderCore.mask(v); f["type"] == "date" -> BinderCore.fmtDate(v); else -> v }, Modifier.weight(1f)
                            .then(if (f["type"] == "hidden") Modifier.clickable(onClickLabel = if (hidden) "Show" else "Hide") {
                                // Tapping a hidden field's value adds or removes its key, which
                                // switches between masked and shown.
                                shown.value = if (hidden) shown.value + key else shown.value - key
                            } else Modifier).testTag("bd-vval-$i"), color = p.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        // The copy button appears only for a non-empty value. It copies the real
                        // value even while it is masked.
                        if (v.isNotEmpty()) IconButton({ copy(f) }, Modifier.testTag("bd-vcopy-$i")) { Icon(Icons.Outlined.ContentCopy, "Copy ${f["name"]}", tint = p.cyan) }
                    }
                }
            }
            if (notes.isNotBlank()) {
                Caps("Notes")
                BinderNotesText(notes)
            }
            // Calls onDelete for this page and then leaves the page view.
            if (canEdit) RowBtn("Delete Page", BtnKind.Danger, tag = "bd-delpage") { onDelete(pid); onBack() }
        }
    }
}
