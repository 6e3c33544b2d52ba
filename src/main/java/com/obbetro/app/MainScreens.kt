/*
 * Draws the whole activity from its observable state. The signed-in flag, the setup flag and the
 * back stack decide what fills the window, and the top Screen is sent to its route composable
 * along with a Ctx built for the current tick. The overlays sit in the same outer Box as the
 * content, so the intro, snackbars, celebration, date picker, what's-new sheet and app lock draw
 * on top of it. The effects at the end turn the repo's changed and dropped counters into reloads
 * and error messages. The signed-out and setup flows keep their busy and error state in remembered
 * state and finish through signedInNow.
 */
package com.obbetro.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.obbetro.app.ui.AppLink
import com.obbetro.app.ui.AtTheme
import com.obbetro.app.ui.CeleOverlay
import com.obbetro.app.ui.Ctx
import com.obbetro.app.ui.DatePickHost
import com.obbetro.app.ui.DeletedListsScreen
import com.obbetro.app.ui.DeveloperScreen
import com.obbetro.app.ui.ErrLine
import com.obbetro.app.ui.Page
import com.obbetro.app.ui.StarsScreen
import com.obbetro.app.ui.TypesScreen
import com.obbetro.app.ui.VaultScreen
import com.obbetro.app.ui.VaultFull
import com.obbetro.app.ui.JoinScreen
import com.obbetro.app.ui.LocalPalette
import com.obbetro.app.ui.IntroHost
import com.obbetro.app.ui.ResetScreen
import com.obbetro.app.ui.Screen
import com.obbetro.app.ui.SetupScreen
import com.obbetro.app.ui.SignInScreen
import com.obbetro.app.ui.SwipeSnackbarHost
import com.obbetro.app.ui.UpdateBanner
import com.obbetro.app.ui.UpdatePill
import com.obbetro.app.ui.UpdateSheet
import com.obbetro.app.ui.WhatsNewSheet
import com.obbetro.app.update.UpdateState
import com.obbetro.shared.J
import java.net.URLEncoder
import kotlinx.coroutines.launch

/** The screen services for the current tick. */
internal fun MainActivity.ctx(tick: Int): Ctx = Ctx(
    app, this, lifecycleScope, tick, me, app.session.user?.get("is_parent") != false,
    refreshRef, backRef, toastRef, { note(it) }, { m, a -> undo(m, a) },
    { id -> go(Screen.ListS(id)) }, goRef, { web(it) }, errTextRef, { m, label, a -> undoAs(m, label, a) },
)

/** Everything the activity shows: the signed-out flow, or the current screen, and the overlays. */
@Composable
internal fun MainActivity.MainScreens() {
    // The accent pref is read with an empty-string default in onCreate, and ifEmpty turns that
    // case into null here.
    AtTheme(themeKey.value, accentKey.value.ifEmpty { null }) {
        val p = LocalPalette.current
        Box(Modifier.fillMaxSize().background(p.bgBrush)) {
            Box(Modifier.fillMaxSize().systemBarsPadding()) {
                // The order matters: signed-out is checked first, so the setup screen can only
                // show while signed in.
                when {
                    !signedIn.value -> SignedOut()
                    setupOpen.value -> Setup()
                    else -> ctx(tick.intValue).let { c ->
                        Column(Modifier.fillMaxSize()) {
                            UpdateBar()
                            // weight(1f) gives the update bar its own height and the current
                            // screen the rest. stack.last() needs a non-empty stack, and signOut
                            // and signedInNow re-add Home right after clearing it.
                            Box(Modifier.weight(1f)) { Current(stack.last(), c) }
                        }
                        // It is drawn after the Column in the same Box, so the home overlays lie
                        // over the screen and share its Ctx.
                        HomeOverlays(c)
                    }
                }
            }
            // The flag is cleared before markGreetingSeen is launched, so the sheet closes at once
            // and does not wait for the call to finish.
            if (signedIn.value && introOpen.value) IntroHost(app.session.user) {
                introOpen.value = false
                lifecycleScope.launch { markGreetingSeen() }
            }
            // This sits in the outer Box, outside systemBarsPadding.
            SwipeSnackbarHost(snack, Modifier.align(Alignment.BottomCenter))
            // The celebration and the date picker are one each for the whole app.
            CeleOverlay()
            DatePickHost()
            // A second Ctx is built here for the same tick, separate from the one the content
            // uses.
            if (signedIn.value && whatsNew.value) WhatsNewSheet(ctx(tick.intValue)) { whatsNew.value = false }
            // The whole-app lock covers everything while it is locked.
            if (signedIn.value && app.appLock.locked.collectAsState().value) AppLockOver()
        }
    }
    // At stack depth one the handler is disabled and the system handles back.
    BackHandler(stack.size > 1) { back() }
    // Live sync and catch-up bump repo.changed when the server has news: the open screen reloads.
    val changed = app.repo.changed.collectAsState()
    // The effect restarts on each new counter value. Value 0 is skipped, so the first composition
    // does not reload. Each refresh bumps tick, which builds a new Ctx and makes the screen load
    // again.
    LaunchedEffect(changed.value) { if (changed.value > 0) refresh() }
    // A change the server refused while syncing: "Not Saved: …".
    val dropped = app.repo.dropped.collectAsState()
    // The State object itself is handed over, so showDroppedError reads the current value.
    LaunchedEffect(dropped.value) { showDroppedError(dropped) }
}

/**
 * The self-update's parts in the signed-in shell: the banner while a newer build waits, the
 * check's pill, the update sheet, and the one-shot confirm and notice the updater leaves.
 */
@Composable
internal fun MainActivity.UpdateBar() {
    // avail, stage and sheet are read as plain values, so any change recomposes the bar.
    val avail = UpdateState.avail.collectAsState().value
    val stage = UpdateState.stage.collectAsState().value
    val sheet = UpdateState.sheet.collectAsState().value
    // confirm and notice are kept as State objects, for the effects below to read.
    val confirm = UpdateState.confirm.collectAsState()
    val notice = UpdateState.notice.collectAsState()
    LaunchedEffect(confirm.value) { launchUpdateConfirm(confirm) }
    LaunchedEffect(notice.value) { showNoticeSnackbar(notice) }
    // The banner shows only while the sheet is closed, so the two never appear together. Tapping
    // the banner opens the sheet.
    if (avail != null && !sheet) UpdateBanner(avail.version) { UpdateState.sheet.value = true }
    // The pill is always composed, and stage decides what it shows.
    UpdatePill(stage, Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
    // runCatching wraps the install inside the launched coroutine, so an exception from
    // installUpdateNow does not escape it.
    if (avail != null && sheet) UpdateSheet(avail, stage,
        onInstall = { lifecycleScope.launch { runCatching { installUpdateNow() } } },
        onLater = { app.updateChecker.later(this) },
        onDismiss = { UpdateState.sheet.value = false })
}

/** Signed out: sign in, or the screen of a reset or join link. */
@Composable
internal fun MainActivity.SignedOut() {
    // This scope is cancelled when SignedOut leaves composition, for example after signedInNow
    // sets signedIn.
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    val offerBrowser = remember { mutableStateOf(false) }
    // Every sign-in path hands this callback on, so a successful login, join or kid code all end
    // in signedInNow.
    val done: () -> Unit = { signedInNow() }
    // Only Reset and Join links get their own screens. Any other link value, or none, shows the
    // sign-in screen.
    when (val l = signedOutLink.value) {
        is AppLink.Reset -> ResetScreen(busy.value, err.value, onBack = { signedOutLink.value = null }) { pw ->
            scope.launch { resetPassword(this@SignedOut, l, pw, busy, err, notice) }
        }
        is AppLink.Join -> {
            // Keyed on the link, so a new join link starts with no info until its request answers.
            val info = remember(l) { mutableStateOf<Map<String, Any?>?>(null) }
            LaunchedEffect(l) {
                try {
                    // The token is URL-encoded for the query string. A failure is shown through
                    // errText in the shared err state.
                    info.value = app.api.ok("GET", "/api/join/info?token=" + URLEncoder.encode(l.token, "UTF-8"))
                } catch (e: Exception) { err.value = errText(e) }
            }
            JoinScreen(info.value, err.value, busy.value, onBack = { signedOutLink.value = null },
                onPassword = { first, last, phone, pw ->
                    scope.launch {
                        signedOutGo(this@SignedOut, "/api/join", J.obj("token" to l.token, "first" to first,
                            "last" to last, "phone" to phone, "password" to pw), done, busy, err)
                    }
                },
                onGoogle = { scope.launch { joinWithGoogle(this@SignedOut, offerBrowser, err, l, done, busy) } },
                onDecline = { scope.launch { declineInvite(this@SignedOut, l, notice) } },
            )
        }
        else -> SignInScreen(busy.value, err.value ?: browserErr.value, notice.value,
            onSignIn = { email, pw ->
                scope.launch { signedOutGo(this@SignedOut, "/api/auth/login", J.obj("email" to email, "password" to pw), done, busy, err) }
            },
            onGoogle = { scope.launch { continueWithGoogle(this@SignedOut, offerBrowser, err, done, busy) } },
            onForgot = { email -> scope.launch { forgotPassword(this@SignedOut, email, err, notice) } },
            onKidCode = { code ->
                scope.launch { signedOutGo(this@SignedOut, "/api/auth/kid", J.obj("code" to code), done, busy, err) }
            },
        )
    }
}

/** First run: the household's name and time zone. */
@Composable
internal fun MainActivity.Setup() {
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val user = app.session.user
    // null counts as a parent here: a missing user or a missing is_parent flag both give true.
    val parent = user?.get("is_parent") != false
    SetupScreen(parent, busy.value, err.value) { name, tz ->
        lifecycleScope.launch {
            busy.value = true; err.value = null
            // The intro opens only if saveSetup returns without throwing. busy is reset in finally
            // on both paths.
            try { saveSetup(this@Setup, name, parent, user, tz); introOpen.value = true }
            catch (e: Exception) { err.value = errText(e) }
            finally { busy.value = false }
        }
    }
}

/** The screen on top of the stack. */
@Composable
internal fun MainActivity.Current(s: Screen, c: Ctx) {
    // Binder and ListS both go to ListRoute. Any screen without a branch here falls to Missing.
    when (s) {
        Screen.Home -> HomeRoute(c)
        is Screen.ListS -> ListRoute(c, s.id)
        is Screen.Binder -> ListRoute(c, s.id)
        Screen.Pinned -> PinnedRoute(c)
        Screen.Archived -> ArchivedRoute(c)
        Screen.Deleted -> DeletedListsScreen(c)
        Screen.Types -> TypesScreen(c)
        Screen.Developer -> DeveloperScreen(c)
        Screen.Stars -> StarsScreen(c)
        Screen.Vault -> VaultFull(c) { back() }
        Screen.Settings -> SettingsRoute(c)
        Screen.Bell -> BellRoute(c)
        Screen.Invites -> InvitesRoute(c)
        Screen.Today -> TodayRoute(c)
        Screen.Search -> SearchRoute(c)
        is Screen.History -> HistoryRoute(c, s.id)
        Screen.Notes -> NotesRoute(c)
        Screen.Templates -> TemplatesRoute(c)
        Screen.People -> PeopleRoute(c)
        Screen.Countdowns -> CountdownsRoute(c)
        Screen.AppLockS -> AppLockRoute(c)
        Screen.StartTrip -> StartTripRoute(c)
        is Screen.Shop -> ShopRoute(c, s.tripId)
        else -> Missing(s)
    }
}

/** A screen this build doesn't hold yet: its title and a plain line, so a route never crashes. */
@Composable
internal fun MainActivity.Missing(s: Screen) {
    // The title comes from the route. For example, a route "#/stars" loses "#/" and becomes
    // "Stars".
    Page(s.route.removePrefix("#/").replaceFirstChar { it.uppercase() }, onBack = { back() }) {
        ErrLine("This screen isn't in this build yet.")
    }
}
