/*
 * Builds the settings page from three loads (the user, their lists and their devices) and one
 * SettingsOps bundle that ties each section's callback to its action. Most writes go through
 * c.act; theme, accent, the update check, undo and feedback are launched on lifecycleScope
 * instead. Local choices (theme, accent, which sections are open) are written to prefs() and to
 * state at once, before or beside any server call. The app lock's on/off and delay are mirrored in
 * a remembered pair that is read again each time c.tick changes.
 */
package com.obbetro.app

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.lifecycleScope
import com.obbetro.app.ui.Ctx
import com.obbetro.app.ui.SyncOps
import com.obbetro.app.ui.SettingsRules
import com.obbetro.app.ui.HidePeopleRules
import com.obbetro.app.ui.Routes
import com.obbetro.app.ui.Screen
import com.obbetro.app.ui.SettingsOps
import com.obbetro.app.ui.SettingsScreen
import com.obbetro.app.ui.appLockSettingsSetDelay
import com.obbetro.app.ui.appLockSettingsTurnOff
import com.obbetro.app.ui.jobjs
import com.obbetro.app.ui.load
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Settings: every section's callback joined to its action. */
@Composable
internal fun MainActivity.SettingsRoute(c: Ctx) {
    // Both flows are collected here so SyncOps can read their current values through its lambdas
    // each time it asks.
    val waiting = app.repo.waiting.collectAsState()
    val online = app.repo.online.collectAsState()
    // Only the first part of each load result is kept, so load errors are not shown on this page.
    val (meNow) = c.load("settings-me", "/api/me")
    val (lists) = c.load("settings-lists", "/api/lists")
    val (devs) = c.load("settings-devices", "/api/devices")
    // Falls back to the session's user until /api/me has loaded, or when its reply has no user
    // object.
    val user = o(meNow?.get("user")) ?: app.session.user
    val photo = remember { mutableStateOf<ImageBitmap?>(null) }
    // Keyed on photo_v, so the photo is fetched again only when that value changes; a null photo_v
    // clears the bitmap, and a failed fetch on Dispatchers.IO also leaves it null instead of
    // throwing.
    LaunchedEffect(user?.get("photo_v")) {
        photo.value = if (user?.get("photo_v") == null) null else withContext(Dispatchers.IO) { runCatching { loadUserPhoto(me) }.getOrNull() }
    }
    // Seeded once from app.appLock; the effect below refreshes it, and setLock reads it to show
    // the current state.
    val lock = remember { mutableStateOf(app.appLock.on to app.appLock.delaySec) }
    // A failing status() is swallowed by runCatching, and the pair is still re-read from whatever
    // app.appLock then holds.
    LaunchedEffect(c.tick) { runCatching { app.appLock.status() }; lock.value = app.appLock.on to app.appLock.delaySec }
    // An entry here wins over the saved pref; a key that is missing here falls back to prefs(),
    // then to SettingsRules.defaultOpen.
    val open = remember { mutableStateMapOf<String, Boolean>() }
    // A cancelled picker gives a null uri, so nothing is saved.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { c.act { savePhoto(this, me, it) } } }
    // exportTo runs on Dispatchers.IO; any non-null result counts as a successful export.
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        uri?.let { c.act { if (withContext(Dispatchers.IO) { exportTo(it) } != null) note("Exported") else toast("Export Failed") } }
    }
    // Used by hidePerson to find a person's display name for its toast.
    val people = jobjs(lists?.get("people"))
    // Finds the row whose numeric id matches and returns field k as a string, or "" when there is
    // no such row or value, so the toasts still show.
    val nameOf = { all: List<Map<String, Any?>>, id: Long, k: String -> s(all.firstOrNull { long_(it["id"]) == id }?.get(k)) ?: "" }
    // For theme and accent, the previous key is read before the new one is saved, and both are
    // passed to the action.
    SettingsScreen(SettingsOps(
        back = SettingsBackAction(this),
        theme = { k ->
            val old = themeKey.value
            prefs().edit().putString("theme", k).apply(); themeKey.value = k
            lifecycleScope.launch { ThemeChangeAction(this@SettingsRoute, me, k, old).run() }
        },
        accent = { k ->
            val old = accentKey.value
            prefs().edit().putString("accent", k).apply(); accentKey.value = k
            lifecycleScope.launch { AccentChangeAction(this@SettingsRoute, me, k, old).run() }
        },
        name = { n -> c.act { DisplayNameAction(this, n).run(); note("Name Saved") } },
        checkUpdate = { lifecycleScope.launch { checkUpdatesOnWordmarkTap() } },
        removeDevice = { id -> c.act { deleteDevice(id); note("Signed Out That Device") } },
        feedback = { t -> c.act { sendFeedback(t) } },
        notes = { go(Screen.Notes) },
        templates = { go(Screen.Templates) },
        web = SettingsWebAction(this),
        titleCase = { on -> c.act { setTitleCase(me, on) } },
        titleApply = { c.act { applyTitleCase() } },
        titleUndo = { b -> lifecycleScope.launch { undoBatch(b) } },
        photo = { pick.launch("image/*") },
        photoRemove = { c.act { deletePhoto(me) } },
        password = { cur, nw -> c.act { changePassword(cur, nw) } },
        export = { export.launch("ObbeTro Export ${LocalDate.now()}.json") },
        deleteAccount = { n -> c.act { requestAccountDeletion(n) } },
        signOut = { signOut() },
        set = { b ->
            val body = b.toMutableMap()
            @Suppress("UNCHECKED_CAST") val msg = SettingsRules.saveMsg(body as MutableMap<String, Any>)
            c.act { updateUser(me, body, msg) }
        },
        hide = { id, h ->
            val name = nameOf(jobjs(lists?.get("lists")) + jobjs(lists?.get("shared_with_me")), id, "name")
            c.act { setListHidden(h, id); note(SettingsRules.hideToast(name, h)) }
        },
        helpReset = { c.act { resetHelp() } },
        phoneNotif = {
            runCatching {
                // Any exception from startActivity, such as no activity to handle the intent, is
                // swallowed.
                startActivity(Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, packageName))
            }
        },
        lockOn = lock.value.first,
        lockDelay = lock.value.second,
        // Turning the lock on needs a passcode, which its own page asks for.
        setLock = { on, d ->
            when {
                // Only a change from off to on goes to the passcode page; on=true while the lock
                // is already on falls to the last branch. For example, d=60 names the DELAYS entry
                // whose first value is 60, or shows nothing after "Locks: " if none matches.
                on && !app.appLock.on -> go(Screen.AppLockS)
                // Turning the lock off is handed to appLockSettingsTurnOff with the page context.
                !on -> c.act { appLockSettingsTurnOff(app.appLock, c) }
                else -> c.act { appLockSettingsSetDelay(app.appLock, d); note("Locks: " + (AppLock.DELAYS.firstOrNull { it.first == d }?.second ?: "")) }
            }
        },
        lockAvailable = app.appLock.setBy.let { it == null || it == me.toString() },
        isOpen = { k -> open[k] ?: prefs().getBoolean("open:$k", SettingsRules.defaultOpen(k)) },
        setOpen = { k, v -> open[k] = v; prefs().edit().putBoolean("open:$k", v).apply() },
        tell = { ids -> c.act { saveTripRecipients(ids) } },
        hidePerson = { pid, h ->
            val name = nameOf(people, pid, "display_name")
            c.act { setPersonHidden(pid, h); note(if (h) HidePeopleRules.hiddenToast(name) else HidePeopleRules.unhideToast(name)) }
        },
        more = { k -> go(Routes.parse("#/$k")) },
        googlePhoto = { c.act { SavePhotoAction(this, me).run() } },
        pushTest = { c.act { TestPushAction(this).run() } },
        syncOps = SyncOps({ m, path, b, label -> c.act { w(m, path, b); label?.let { note(it) } } }, { waiting.value }, { online.value }),
        whatsNew = { whatsNew.value = true },
        sendFeedback = { t, done -> lifecycleScope.launch { SendFeedbackAction(this@SettingsRoute, t, done).run() } },
        ctx = c,
    ), user, photo.value, lists, jobjs(devs?.get("devices")), themeKey.value, accentKey.value)
}
