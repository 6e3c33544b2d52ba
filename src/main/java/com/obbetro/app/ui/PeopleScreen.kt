/*
 * Shows and edits the people around the signed-in user from one load of /api/people, splitting the
 * response into household, people, kids, incoming and sent invitations, and memberships, and
 * laying them out as one lazy list. Server actions run inside c.act through helpers that take the
 * Ctx; the list itself only reads the loaded map. The confirm dialog, the add-kid sheet and the
 * kid sheet are driven by state held in PeopleScreen and drawn after the page, so they appear
 * above it. KidSheet keeps its own edit state, reloads sign-in and app-lock details when the kid
 * id or c.tick changes, and saves groups of fields through separate actions.
 */
package com.obbetro.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.app.AppLock
import com.obbetro.shared.J
import com.obbetro.shared.Themes
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy

/**
 * People and the household (GET /api/people): the household's name, invitations waiting for you
 * (accept, decline), the people you share with (hide from share suggestions, let your kids see
 * them, remove), an invitation by email and the ones still waiting (cancel), the groups you are
 * in (leave), the hidden people, and a parent's kids (add, and each kid's sheet). [onHidden]
 * gets a person just hidden (id, name), to offer the undo.
 */
@Composable
fun PeopleScreen(c: Ctx, onHidden: (Long, String) -> Unit) {
    val p = LocalPalette.current
    // d is the loaded map and e the error; both null means the load is still running, which the
    // list below turns into a loading row.
    val (d, e) = c.load("people", "/api/people")
    // Each section comes from one key of the response; jobjs is applied the same way to every list
    // key, so the sections below can all be iterated as lists of maps.
    val house = o(d?.get("household"))
    val people = jobjs(d?.get("people"))
    val kids = jobjs(d?.get("kids"))
    val incoming = jobjs(d?.get("incoming"))
    val sent = jobjs(d?.get("invites"))
    val groups = jobjs(d?.get("memberships"))
    // Keyed on the server's name, so after a rename reloads the data the field resets to the new
    // stored name instead of keeping stale typing.
    var houseName by remember(house?.get("name")) { mutableStateOf(s(house?.get("name")).orEmpty()) }
    var email by remember { mutableStateOf("") }
    // ("remove" | "leave") and the person or membership it is for, while its confirm is open.
    val ask = remember { mutableStateOf<Pair<String, Map<String, Any?>>?>(null) }
    // adding opens the add-kid sheet, and a non-null kidOpen opens the kid sheet for that kid;
    // both are drawn after the page.
    var adding by remember { mutableStateOf(false) }
    var kidOpen by remember { mutableStateOf<Map<String, Any?>?>(null) }
    val single = ComposableSingletonsPeople
    Page("People", onBack = c.back) {
        ErrLine(e)
        LazyColumn(Modifier.fillMaxSize().testTag("people"), contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Without data there is nothing to list: the loading row shows only while there is no
            // error too, since ErrLine above already reports a failed load.
            if (d == null) {
                if (e == null) item(content = single.loadingItem)
                return@LazyColumn
            }
            item { Caps("Household") }
            item {
                AtCard {
                    if (c.isParent) {
                        PlainField(houseName, { houseName = it }, "Household Name", tag = "hh-name")
                        // Disabled for a blank name and for the unchanged stored name, so a tap
                        // always sends a real rename.
                        RowBtn("Rename", tag = "hh-rename", enabled = houseName.isNotBlank() && houseName != s(house?.get("name"))) {
                            c.act { renameHousehold(c, houseName) }
                        }
                    } else Text(s(house?.get("name")).orEmpty(), color = p.text, fontWeight = FontWeight.Bold)
                }
            }
            if (incoming.isNotEmpty()) item { Caps("Invitations for You") }
            // Every items block prefixes its key ("in-", "p-", "out-", "g-", "k-"), because keys
            // in one LazyColumn must be unique and ids from different sections could be equal.
            items(incoming, key = { "in-" + it["id"] }) { i ->
                AtCard(Modifier.testTag("incoming-${i["id"]}")) {
                    Text(BellRules.invTitle(i), color = p.text, fontWeight = FontWeight.Bold)
                    Text(BellRules.invFrom(i), color = p.muted, fontSize = 13.sp)
                    BtnRow {
                        RowBtn("Accept", BtnKind.Primary, "incoming-accept-${i["id"]}") { c.act { AcceptIncoming(c, i) } }
                        RowBtn("Decline", tag = "incoming-decline-${i["id"]}") { c.act { DeclineIncoming(c, i) } }
                    }
                }
            }
            item(content = single.peopleHeader)
            if (people.isEmpty()) item { Text("Invite someone to share lists with them.", color = p.muted, fontSize = 13.sp) }
            // The hidden state is read before the toggle runs: a person who was hidden gets the
            // unhide toast, anyone else goes to onHidden so the caller can offer an undo, with id
            // 0 when the id is missing.
            items(people, key = { "p-" + it["id"] }) { m ->
                PersonRow(c, m, kids.isNotEmpty(),
                    onHide = {
                        val name = s(m["display_name"]) ?: "Someone"
                        val was = HidePeopleRules.isHidden(m)
                        c.act { ToggleHidden(c, m); if (was) c.note(HidePeopleRules.unhideToast(name)) else onHidden(long_(m["id"]) ?: 0L, name) }
                    },
                    onRemove = { ask.value = "remove" to m })
            }
            item {
                AtCard {
                    PlainField(email, { email = it }, "Invite by Email", placeholder = "name@example.com",
                        keyboard = KeyboardType.Email, tag = "invite-email")
                    FormError(InviteRules.problem(email))
                    // Enabled only for an address InviteRules accepts; FormError above shows the
                    // reason while it is not.
                    RowBtn("Send Invitation", BtnKind.Primary, "invite-send", enabled = InviteRules.valid(email)) {
                        // The address is copied before the action so the invitation goes to what
                        // was typed at the tap, and the field is cleared after inviteMember
                        // returns.
                        val to = email
                        c.act { inviteMember(c, to); email = "" }
                    }
                }
            }
            if (sent.isNotEmpty()) item { Caps("Invitations Sent") }
            items(sent, key = { "out-" + it["id"] }) { i ->
                AtCard(Modifier.testTag("sent-${i["id"]}")) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(s(i["email"]).orEmpty(), color = p.text, fontWeight = FontWeight.Bold)
                            // A sent invitation with no expiry text reads "Waiting".
                            Text(BellRules.invExpires(i) ?: "Waiting", color = p.muted, fontSize = 13.sp)
                        }
                        RowBtn("Cancel", tag = "sent-cancel-${i["id"]}") { c.act { CancelInvite(c, i) } }
                    }
                }
            }
            if (groups.isNotEmpty()) item { Caps("Groups You're In") }
            items(groups, key = { "g-" + it["id"] }) { g ->
                AtCard(Modifier.testTag("group-${g["id"]}")) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(s(g["name"]).orEmpty(), Modifier.weight(1f), color = p.text, fontWeight = FontWeight.Bold)
                        // Leaving goes through the same confirm state as removing, tagged "leave".
                        RowBtn("Leave", BtnKind.Danger, "group-leave-${g["id"]}") { ask.value = "leave" to g }
                    }
                }
            }
            item { HiddenPeopleCard(c) }
            // The kids section and its add button exist only for a parent.
            if (c.isParent) {
                item(content = single.kidsHeader)
                items(kids, key = { "k-" + it["id"] }) { k ->
                    AtCard(Modifier.testTag("kid-${k["id"]}"), onClick = { kidOpen = k }) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            KidAvatar(c, k)
                            Spacer(Modifier.width(10.dp))
                            Text(s(k["display_name"]).orEmpty(), Modifier.weight(1f), color = p.text, fontWeight = FontWeight.Bold)
                            // Any level other than "teen" is shown as Kid.
                            Text(if (KidLevelRules.level(k) == "teen") "Teen" else "Kid", color = p.muted, fontSize = 13.sp)
                        }
                    }
                }
                item { RowBtn("+ Add a Kid", tag = "kid-add") { adding = true } }
            }
        }
    }
    // The dialog's wording and its target's name depend on the action: a person's display_name for
    // remove, a group's name for leave, each with its own fallback.
    ask.value?.let { (what, m) ->
        val close = { ask.value = null }
        val name = if (what == "remove") s(m["display_name"]) ?: "Someone" else s(m["name"]) ?: "Their Group"
        // The dialog closes before the action starts, so a slow request does not leave it open.
        AlertDialog(close,
            { DangerBtn({ close(); c.act { removeOrLeave(what, c, m, name) } }, Modifier.testTag("people-confirm-ok"),
                content = if (what == "remove") single.removeLabel else { { Text("Leave") } }) },
            Modifier.testTag("people-confirm"), dismissButton = { DlgBtn(close, content = single.confirmCancelLabel) },
            title = { Text(if (what == "remove") "Remove $name?" else "Leave $name?") }, confirm = true)
    }
    if (adding) AddKidSheet(c) { adding = false }
    kidOpen?.let { k -> KidSheet(c, k) { kidOpen = null } }
}

/** One person: hide or unhide, let the kids see them (a parent with kids), remove. */
@Composable
private fun PersonRow(c: Ctx, m: Map<String, Any?>, hasKids: Boolean, onHide: () -> Unit, onRemove: () -> Unit) {
    val p = LocalPalette.current
    // An id that cannot be read as a number falls back to 0 here, so test tags still form.
    val pid = long_(m["id"]) ?: 0L
    val hidden = HidePeopleRules.isHidden(m)
    val kidsSee = truthy(m["kids_visible"])
    AtCard(Modifier.testTag("person-$pid")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            KidAvatar(c, m)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(s(m["display_name"]) ?: "Someone", color = p.text, fontWeight = FontWeight.Bold)
                Text(listOfNotNull(if (truthy(m["in_household"])) "In Your Household" else s(m["email"]),
                    HidePeopleRules.TAG.takeIf { hidden }).joinToString(" · "), color = p.muted, fontSize = 13.sp)
            }
        }
        BtnRow {
            // The hide button depends on the signed-in user, not on the person shown.
            if (HidePeopleRules.canHide(c.app.session.user)) RowBtn(HidePeopleRules.btn(hidden), tag = "person-hide-$pid", onClick = onHide)
            // The kids-visibility toggle appears only for a parent who has kids, and never on a
            // child's own row; it sends the opposite of the current kids_visible value.
            if (c.isParent && hasKids && m["kind"] != "child")
                RowBtn(if (kidsSee) "Hide from Kids" else "Show to Kids", tag = "person-kids-$pid") { c.act { SetKidsVisible(c, m, !kidsSee) } }
            // Remove is offered for linked people, and for every person when the viewer is a
            // parent.
            if (truthy(m["linked"]) || c.isParent) RowBtn("Remove", BtnKind.Danger, "person-remove-$pid", onClick = onRemove)
        }
    }
}

/** The colour picks for a kid. */
@Composable
private fun ColorPicks(color: MutableState<String>) {
    Caps("Color")
    Picks {
        // The stored colour is normalised before comparing, so a value saved in another form still
        // marks its palette entry; a pick always stores the palette key.
        PeopleColors.PALETTE.forEach { sh ->
            Pick(sh.name, PeopleColors.norm(color.value) == sh.key, "color-" + sh.name.lowercase()) { color.value = sh.key }
        }
    }
}

/** A labelled switch line. */
@Composable
private fun SwitchLine(label: String, state: MutableState<Boolean>, tag: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = LocalPalette.current.text)
        Switch(state.value, { state.value = it }, Modifier.testTag(tag))
    }
}

/** Add a kid: a name and a colour. */
@Composable
private fun AddKidSheet(c: Ctx, onDismiss: () -> Unit) {
    var name by remember { mutableStateOf("") }
    // A new kid starts with the first palette colour, so a colour is always selected.
    val color = remember { mutableStateOf(PeopleColors.PALETTE[0].key) }
    val g = ComposableSingletonsKidPeople
    AtSheet("Add a Kid", "addkid", onDismiss, footer = {
        BtnRow {
            DlgBtn(onDismiss, content = g.cancelButton117)
            // Add is enabled only for a non-blank name; the submit helper gets onDismiss and the
            // colour state along with the name.
            DlgBtn({ c.act { addKidSheetSubmit(c, name, onDismiss, color) } }, Modifier.testTag("addkid-ok"),
                enabled = name.isNotBlank(), primary = true, content = g.addButton119)
        }
    }) {
        PlainField(name, { name = it }, "Name", tag = "addkid-name")
        ColorPicks(color)
    }
}

/**
 * One kid, for a parent: name, colour, theme and what they may change (saved together), their
 * level and birth year (saved at once), photo, sign-in (username and password, or a one-time
 * code), sign out everywhere, and their app lock.
 */
@Composable
private fun KidSheet(c: Ctx, k0: Map<String, Any?>, onDismiss: () -> Unit) {
    val p = LocalPalette.current
    val g = ComposableSingletonsKidPeople
    val single = ComposableSingletonsPeople
    // A mutable copy of the kid's map, rebuilt only when k0 changes; the helpers below receive
    // this copy rather than k0.
    val k = remember(k0) { k0.toMutableMap() }
    val kidName = s(k["display_name"]) ?: "Kid"
    // Fields saved together by the Save button; they start from the kid's map, with "system" as
    // the default theme and a null accent meaning Default.
    val name = remember { mutableStateOf(kidName) }
    val color = remember { mutableStateOf(PeopleColors.norm(s(k["color"]))) }
    val theme = remember { mutableStateOf(s(k["theme"]) ?: "system") }
    val accent = remember { mutableStateOf(s(k["accent"])) }
    val lock = remember { mutableStateOf(truthy(k["theme_locked"])) }
    val canName = remember { mutableStateOf(truthy(k["name_change_allowed"])) }
    val level = remember { mutableStateOf<String?>(KidLevelRules.level(k)) }
    val yearText = remember { mutableStateOf(long_(k["birth_year"])?.toString().orEmpty()) }
    // The year text as last saved; the Save button beside the year stays disabled until the
    // trimmed text differs from it.
    val savedYear = remember { mutableStateOf(yearText.value) }
    var yearErr by remember { mutableStateOf<String?>(null) }
    // prior, user and loaded are filled by loadKidLogin; until loaded is true the sign-in line
    // shows an ellipsis.
    val prior = remember { mutableStateOf<String?>(null) }
    val user = remember { mutableStateOf("") }
    val loaded = remember { mutableStateOf(false) }
    val code = remember { mutableStateOf<String?>(null) }
    var login by remember { mutableStateOf(false) }
    val lockSt = remember { mutableStateOf<Map<String, Any?>?>(null) }
    val lockForm = remember { mutableStateOf(false) }
    val pass = remember { mutableStateOf("") }
    // The chosen lock delay in seconds; it starts at 0, so no delay pick is marked unless a DELAYS
    // entry is 0.
    val delay = remember { mutableStateOf(0L) }
    var picked by remember { mutableStateOf<Bitmap?>(null) }
    // photo opens the photo dialog; picked is the image for it, and null there means removing the
    // photo.
    var photo by remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    // The camera preview returns null when cancelled, so the dialog opens only when there is a
    // bitmap.
    val take = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { b -> if (b != null) { picked = b; photo = true } }
    val choose = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let { u -> ctx.contentResolver.openInputStream(u)?.use { BitmapFactory.decodeStream(it) } }?.let { picked = it; photo = true }
    }
    // Reruns when the kid or c.tick changes. Each load has its own runCatching, so a failed
    // sign-in load does not stop the app-lock load.
    LaunchedEffect(k["id"], c.tick) {
        runCatching { loadKidLogin(c, k, prior, user, loaded) }
        runCatching { loadKidAppLock(c, k, lockSt, lockForm) }
    }
    AtSheet(kidName, "kidsheet", onDismiss, footer = {
        BtnRow {
            DlgBtn(onDismiss, content = g.cancelButton243)
            DlgBtn({ c.act { saveKidEdits(c, k, onDismiss, name, color, theme, accent, lock, canName) } }, Modifier.testTag("kid-save"),
                enabled = name.value.isNotBlank(), primary = true, content = g.saveButton245)
        }
    }) {
        PlainField(name.value, { name.value = it }, "Name", tag = "kid-name")
        ColorPicks(color)
        Caps("Theme")
        Picks { SettingsRules.themeKeys(true).forEach { t -> Pick(SettingsRules.themeLabel(t), theme.value == t, "kid-theme-$t") { theme.value = t } } }
        Caps("Accent")
        Picks {
            Pick("Default", accent.value == null) { accent.value = null }
            Themes.ACCENT_KEYS.forEach { a -> Pick(Themes.accentLabel(a) ?: a, accent.value == a) { accent.value = a } }
        }
        SwitchLine("Lock Their Theme", lock, "kid-theme-lock")
        SwitchLine("Can Change Their Name", canName, "kid-can-name")

        Caps("Level")
        Picks {
            listOf("kid" to "Kid", "teen" to "Teen").forEach { (v, label) ->
                Pick(label, level.value == v, "kid-level-$v") { if (level.value != v) c.act { KidLevelSave(c, k, v, kidName, level) } }
            }
        }
        Text(KidLevelRules.TEEN_HINT, color = p.muted, fontSize = 12.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(yearText.value, { yearText.value = it }, Modifier.weight(1f).testTag("kid-year"), singleLine = true,
                label = single.birthYearLabel, placeholder = single.optionalPlaceholder,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            Spacer(Modifier.width(8.dp))
            RowBtn("Save", tag = "kid-year-save", enabled = yearText.value.trim() != savedYear.value) {
                // year returns a Result: a valid year clears the error and saves, a failure shows
                // its message under the field.
                KidLevelRules.year(yearText.value).fold(
                    { y -> yearErr = null; c.act { KidBirthYearSave(c, k, y, yearText, savedYear) } },
                    { yearErr = it.message })
            }
        }
        FormError(yearErr)

        Caps("Photo")
        BtnRow {
            DlgBtn({ take.launch(null) }, content = g.takePhotoButton263)
            DlgBtn({ choose.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, content = g.choosePhotoButton264)
            // Removing opens the same photo dialog with no image.
            DlgBtn({ picked = null; photo = true }, Modifier.testTag("kid-photo-remove"), content = g.removePhotoButton266)
        }

        Caps("Sign-In")
        // After loading, the line names the username if there is one, else says none is set yet.
        Text(if (!loaded.value) "…" else prior.value?.let { "Signs in as $it" } ?: "No username yet",
            Modifier.testTag("kid-login-state"), color = p.muted, fontSize = 13.sp)
        BtnRow {
            RowBtn("Username & Password", tag = "kid-login") { login = true }
            // A requested code lands in the code state, which opens the code dialog below.
            RowBtn("Get a Sign-In Code", tag = "kid-code") { c.act { requestKidLoginCode(c, k, code) } }
        }
        DlgBtn({ c.act { signOutKidEverywhere(c, k, kidName) } }, Modifier.testTag("kid-signout"), content = g.signOutAllDevicesButton241)

        Caps("App Lock")
        // With the lock on and no form open, the sheet shows the status with Turn Off and New
        // Passcode; New Passcode opens the form.
        val on = truthy(lockSt.value?.get("on"))
        if (on && !lockForm.value) {
            Text("App Lock is on", Modifier.testTag("kid-lock-state"), color = p.text)
            BtnRow {
                DlgBtn({ c.act { turnOffKidAppLock(c, k, onDismiss, kidName) } }, Modifier.testTag("kid-lock-off"), content = g.turnOffButton319)
                DlgBtn({ lockForm.value = true }, content = g.newPasscodeButton318)
            }
        }
        if (lockForm.value) {
            // Input is reduced to digits and capped at 8, so typing 12a34567890 stores 12345678;
            // Save needs at least 4 digits.
            PlainField(pass.value, { pass.value = it.filter(Char::isDigit).take(8) }, "Passcode",
                keyboard = KeyboardType.NumberPassword, tag = "kid-lock-pass")
            // DELAYS pairs seconds with a label; seconds are widened to Long to compare with the
            // stored delay.
            Picks { AppLock.DELAYS.forEach { (sec, label) -> Pick(label, delay.value == sec.toLong()) { delay.value = sec.toLong() } } }
            BtnRow {
                // Cancel is offered only while a lock is on, returning to the status view; the
                // form's Save sends the passcode and the delay.
                if (on) DlgBtn({ lockForm.value = false }, content = g.cancelButton333)
                DlgBtn({ c.act { turnOnKidAppLock(c, k, onDismiss, kidName, pass, delay) } }, Modifier.testTag("kid-lock-on"),
                    enabled = pass.value.length >= 4, content = g.saveButton337)
            }
        }
    }
    if (login) KidLoginDialog(c, k) { login = false }
    // The code dialog shows while a code is held; Done clears it and Copy puts it on the clipboard
    // without closing the dialog.
    code.value?.let { cd ->
        val clip = LocalClipboardManager.current
        AlertDialog({ code.value = null },
            { DlgBtn({ code.value = null }, Modifier.testTag("kid-code-done"), content = g.doneButton209) },
            Modifier.testTag("kid-code-dlg"),
            dismissButton = { DlgBtn({ clip.setText(AnnotatedString(cd)) }, content = g.copyButton208) },
            title = { Text("Sign-In Code for $kidName") },
            text = {
                Column {
                    Text(cd, Modifier.testTag("kid-code-text"), color = p.text, fontSize = 28.sp, fontWeight = FontWeight.Black)
                    Text("They type it on the sign-in screen. It works once.", color = p.muted, fontSize = 13.sp)
                }
            })
    }
    // The dialog hands back base64 image data, which is sent as a JPEG data URL to the kid's photo
    // endpoint; the dialog closes and a note shows once the PUT returns.
    if (photo) KidPhotoDialog(c, k, picked,
        onSave = { b64 ->
            c.act {
                c.w("PUT", "/api/users/${k["id"]}/photo", J.obj("data" to "data:image/jpeg;base64,$b64"))
                photo = false
                c.note("Photo saved")
            }
        },
        onDismiss = { photo = false })
}
