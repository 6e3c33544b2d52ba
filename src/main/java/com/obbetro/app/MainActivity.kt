package com.obbetro.app

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.obbetro.app.data.Api
import com.obbetro.app.data.Repo
import com.obbetro.app.ui.AppLink
import com.obbetro.app.ui.Design
import com.obbetro.app.ui.HomeArrangeStore
import com.obbetro.app.ui.HomeLayout
import com.obbetro.app.ui.ExpiredLinks
import com.obbetro.app.ui.Reorder
import com.obbetro.app.ui.Routes
import com.obbetro.app.ui.homeGroups
import com.obbetro.app.ui.Screen
import com.obbetro.app.update.Updater
import com.obbetro.shared.J
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.Dispatchers

/** The error marker the screen loader sets for a list behind a lock (HTTP 423). */
const val LOCKED = "locked"

/**
 * The app's one activity: holds the back stack of [Screen]s, the snackbar feedback
 * (note, toast, undo), the signed-out state, and the lifecycle duties of live sync,
 * app lock, vault lock and updates. [MainScreens] draws it.
 */
class MainActivity : FragmentActivity() {
    val app: AtApp get() = application as AtApp

    /** The back stack; Home is always at the bottom. */
    val stack = mutableStateListOf<Screen>(Screen.Home)
    /** Bumped to make the current screen reload. */
    val tick: MutableIntState = mutableIntStateOf(0)
    val snack = SnackbarHostState()

    val signedIn = mutableStateOf(false)
    val setupOpen = mutableStateOf(false)
    val signedOutLink = mutableStateOf<AppLink?>(null)
    val browserErr = mutableStateOf<String?>(null)
    val whatsNew = mutableStateOf(false)
    /** The intro sheet, shown once a new household is set up. */
    val introOpen = mutableStateOf(false)
    /** The list a start-trip intent asked for; the start-trip screen preselects it. */
    val startTrip = mutableStateOf<Long?>(null)
    /** Text for the quick-add sheet, set by the QUICK_ADD and VOICE_ADD intents; null when closed. */
    val quickAdd = mutableStateOf<String?>(null)
    val quickAddList = mutableStateOf<Long?>(null)
    /** A list's dialog asked for (list id, what: "share", "type", "archive" …); the list's menu shows it. */
    val listAsk = mutableStateOf<Pair<Long, String>?>(null)
    /** The signed-in user's profile from /api/me. */
    val meData = mutableStateOf<Map<String, Any?>?>(null)
    lateinit var themeKey: MutableState<String>
    lateinit var accentKey: MutableState<String>

    /** The last tidy, so undoing a roll-over can revert it. */
    var lastTidy: Pair<Long, MutableList<Map<String, Any?>>>? = null
    /** "listId:date" pairs already asked about roll-over. */
    val rollAsked: MutableSet<String> = mutableSetOf()
    /** Sections to show expanded again, per list. */
    val expanded = mutableStateOf<Map<Any?, Set<Long>>>(emptyMap())

    val me: Long? get() = app.session.uid

    fun prefs(): SharedPreferences = getSharedPreferences("at_ui", MODE_PRIVATE)

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge(); super.onCreate(savedInstanceState)
        themeKey = mutableStateOf(prefs().getString("theme", "system") ?: "system")
        accentKey = mutableStateOf(prefs().getString("accent", "") ?: "")
        signedIn.value = app.session.signedIn
        Push.channels(this)
        lifecycleScope.launch { runCatching { app.appLock.startup() } }
        app.updateChecker.startup(this)
        handle(intent)
        if (signedIn.value) afterStart()
        setContent { MainScreens() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handle(intent)
    }

    override fun onStart() {
        super.onStart()
        app.appLock.cameBack()
        if (signedIn.value) app.live.start()
    }

    override fun onResume() {
        super.onResume()
        app.updateChecker.onResume(this)
        app.vault.checkIdle()
    }

    override fun onStop() {
        super.onStop()
        app.live.stop()
        app.appLock.wentAway()
        app.scope.launch { runCatching { lockVault() } }
        Updater.onBackground(applicationContext)
    }

    /** Work for a signed-in start: push, permissions, profile, live sync. */
    internal fun afterStart(first: Boolean = false) {
        // The stored profile's design switches apply at once; /api/me refreshes them below.
        Design.from(app.session.user)
        Push.start(this)
        Push.askPermissions(this)
        app.live.start()
        lifecycleScope.launch {
            runCatching { app.api.ok("GET", "/api/me") }.getOrNull()?.let { meData.value = it; applyUser(it) }
            afterSignIn(first)
        }
    }

    /** Called once a sign-in, a join or a setup finishes. */
    fun signedInNow() {
        signedIn.value = true
        stack.clear(); stack.add(Screen.Home)
        afterStart(first = true)
        refresh()
    }

    /** Signs out: drops the push registration, the server session, the local data and the lock. */
    fun signOut(): Job = lifecycleScope.launch {
        app.live.stop()
        runCatching { Push.unregister(this@MainActivity) }
        runCatching { app.api.ok("POST", "/api/auth/logout", J.obj()) }
        app.repo.wipe()
        app.session.clear()
        app.appLock.signedOut()
        meData.value = null; setupOpen.value = false; introOpen.value = false
        stack.clear(); stack.add(Screen.Home)
        signedIn.value = false
    }

    /** Routes a launch or a new intent: links, a push's url, and the widget actions. */
    private fun handle(i: Intent?) {
        i ?: return
        val list = i.getLongExtra("list", -1L).takeIf { it > 0 }
        when (i.action) {
            ACTION_QUICK_ADD, ACTION_VOICE_ADD -> { quickAddList.value = list; quickAdd.value = "" }
            ACTION_START_TRIP -> { startTrip.value = list; go(Screen.StartTrip) }
            else -> {
                val url = i.getStringExtra("url") ?: i.dataString
                ExpiredLinks.expiredToast(url)?.let { toast(it) }
                when (val l = Routes.link(url) ?: url?.let { AppLink.Go(Routes.parse(it)) }) {
                    is AppLink.Join, is AppLink.Reset -> signedOutLink.value = l
                    is AppLink.Go -> { stack.clear(); stack.addAll(Routes.stackFor(l.screen)) }
                    AppLink.Add -> quickAdd.value = ""
                    null -> {}
                }
            }
        }
    }

    // ---- navigation ----------------------------------------------------

    fun go(s: Screen) { if (stack.lastOrNull() != s) stack.add(s) }

    fun back() { if (stack.size > 1) stack.removeAt(stack.lastIndex) else finish() }

    fun refresh() { tick.intValue++ }

    /** Opens a list: a binder list gets the binder screen, any other kind the list screen. */
    fun openList(list: Map<String, Any?>) {
        val id = long_(list["id"]) ?: return
        go(if (list["kind"] == "binder") Screen.Binder(id, list["name"]?.toString() ?: "") else Screen.ListS(id))
    }

    /** Opens what a pin points at: its list (for a list, an item or a section) or the saved notes. */
    fun openPin(pin: Map<String, Any?>) {
        when (pin["kind"]) {
            "saved" -> go(Screen.Notes)
            "list" -> long_(pin["ref_id"])?.let { go(Screen.ListS(it)) }
            else -> long_(pin["list_id"] ?: o(pin["item"])?.get("list_id") ?: o(pin["section"])?.get("list_id"))
                ?.let { go(Screen.ListS(it)) }
        }
    }

    fun web(url: String) { runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }

    // ---- writes and feedback -------------------------------------------

    /** A write through the repo: queued with an optimistic result when offline, where it can be. */
    suspend fun w(method: String, path: String, body: Map<String, Any?>? = null): Map<String, Any?> =
        app.repo.write(method, path, body)

    fun errText(e: Throwable): String = when (e) {
        is Api.HttpError -> e.error.replaceFirstChar { it.uppercase() }
        is Repo.Offline -> e.message ?: "You're offline."
        is IOException -> "Can't Reach the Server. Check Your Connection."
        else -> e.message?.takeIf { it.isNotBlank() } ?: "Something Went Wrong"
    }

    /** A short confirmation. */
    fun note(msg: String): Job = lifecycleScope.launch { snack.showSnackbar(msg, duration = SnackbarDuration.Short) }

    /** An error or a plain message. */
    fun toast(msg: String) { lifecycleScope.launch { snack.showSnackbar(msg, withDismissAction = true, duration = SnackbarDuration.Long) } }

    /** A message with Undo, which runs [action]. */
    fun undo(msg: String, action: suspend () -> Unit): Job = undoAs(msg, "Undo", action)

    /** Undo offered for [ms] milliseconds. */
    fun undoFor(msg: String, ms: Long, action: suspend () -> Unit): Job = lifecycleScope.launch {
        val r = withTimeoutOrNull(ms) { snack.showSnackbar(msg, "Undo", duration = SnackbarDuration.Indefinite) }
        if (r == null) snack.currentSnackbarData?.dismiss()
        if (r == SnackbarResult.ActionPerformed) act(action)
    }

    /** Undo under another label, such as "Restart". */
    fun undoAs(msg: String, actionLabel: String, action: suspend () -> Unit): Job = lifecycleScope.launch {
        if (snack.showSnackbar(msg, actionLabel, duration = SnackbarDuration.Long) == SnackbarResult.ActionPerformed) act(action)
    }

    /** Undo for rows the server took away: restores the ids of the answer's `undo`. */
    suspend fun restoreUndo(resp: Map<String, Any?>, label: String) {
        val ids = a(o(resp["undo"])?.get("ids")) ?: emptyList<Any?>()
        if (ids.isEmpty()) { note(label); return }
        undo(label) { w("POST", "/api/items/restore", J.obj("ids" to ids.toMutableList())) }
    }

    /** "Moved to …", with Undo when there is one. */
    fun movedToast(listId: Long?, msg: String, ms: Long, undo: (suspend () -> Unit)?) {
        if (undo != null) undoFor(msg, ms) { movedToastUndo(undo) } else note(msg)
    }

    /** Deletes an item, with undo. */
    fun delete(item: Map<String, Any?>): Job = lifecycleScope.launch { act { deleteItem(item) } }

    fun acceptInvite(inv: Map<String, Any?>) {
        lifecycleScope.launch { act { w("POST", "/api/people/incoming/${inv["id"]}/accept", J.obj()); note("Joined ${inviteName(inv)}") } }
    }

    fun declineInvite(inv: Map<String, Any?>) {
        lifecycleScope.launch { act { w("POST", "/api/people/incoming/${inv["id"]}/decline", J.obj()); note("Declined") } }
    }

    private fun inviteName(inv: Map<String, Any?>): String =
        s(o(inv["list"])?.get("name")) ?: s(inv["household"]) ?: "the invite"

    /** A picked image as a square JPEG in base64. */
    suspend fun squarePhoto(uri: Uri): String = withContext(Dispatchers.IO) {
        val bmp = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            ?: throw IOException("Can't Read That Image")
        squareJpeg(bmp)
    }

    /** Moves a home list one place within its group ([d] = -1 up, +1 down) and saves the order, with undo. */
    suspend fun reorder(lists: Map<String, Any>, l: Map<String, Any>, d: Int) {
        val groups = homeGroups(lists, me)
        val prev = Reorder.homeIds(groups)
        val next = Reorder.homeStep(groups, l, d)
        if (next != prev) moveListOrder(next, prev)
    }

    /** Shows [layout] at once and keeps it on this device; with the home capability it is saved too. */
    suspend fun apply(uid: Long?, homeCap: Boolean, layout: HomeLayout) {
        HomeArrangeStore.pending.value = layout
        HomeArrangeStore.keep(this, uid, layout)
        if (homeCap) saveLayoutApply(this, layout)
        refresh()
    }

    /** Expands a section again after moving tasks into it. */
    fun uncollapse(listId: Any?, sectionId: Long) {
        expanded.value = expanded.value + (listId to ((expanded.value[listId] ?: emptySet()) + sectionId))
    }

    /** Pins a list again after an unpin, as it was pinned before. */
    suspend fun unpinUndo(id: Long, listPin: Map<String, Any?>) {
        w("POST", "/api/pins", J.obj("kind" to "list", "ref_id" to id, "shared" to (listPin["shared"] == true)))
        tick.intValue = tick.intValue + 1
    }

    companion object {
        const val ACTION_QUICK_ADD = "com.obbetro.app.QUICK_ADD"
        const val ACTION_START_TRIP = "com.obbetro.app.START_TRIP"
        const val ACTION_VOICE_ADD = "com.obbetro.app.VOICE_ADD"
    }
}
