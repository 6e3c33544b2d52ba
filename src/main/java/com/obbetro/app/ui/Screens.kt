/*
 * Two full-screen Compose forms for the signed-out and first-run states. SignInScreen keeps the
 * email, the password and two panel toggles in local remembered state, and hands every submission
 * to caller callbacks. Busy, error and notice come from the caller, so the screen never signs in
 * by itself. The reset panel and the kid-code panel exclude each other: opening one closes the
 * other. SetupScreen keeps the household name, the chosen zone and a picker toggle, and reports
 * them through onSave as a nullable name and a zone id.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.ZoneId

/**
 * Signed out: email and password, Continue with Google, a reset link by email, and a kid's
 * sign-in code. Each button is enabled only while idle and with its fields filled.
 */
@Composable
fun SignInScreen(
    busy: Boolean,
    error: String?,
    notice: String?,
    onSignIn: (String, String) -> Unit,
    onGoogle: () -> Unit,
    onForgot: (String) -> Unit,
    onKidCode: (String) -> Unit,
) {
    val p = LocalPalette.current
    var email by remember { mutableStateOf("") }
    var pw by remember { mutableStateOf("") }
    var forgot by remember { mutableStateOf(false) }
    var kid by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().background(p.bgBrush).systemBarsPadding().imePadding()
            .verticalScroll(rememberScrollState()).padding(24.dp).testTag("signin"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(24.dp))
        Wordmark({})
        Spacer(Modifier.height(20.dp))
        Text("Sign In", color = p.text, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(16.dp))
        // Each keystroke is trimmed, so the stored email never has leading or trailing spaces,
        // while the password below is kept exactly as typed.
        Field(email, { email = it.trim() }, "Email", keyboard = KeyboardType.Email, tag = "email")
        Spacer(Modifier.height(8.dp))
        Field(pw, { pw = it }, "Password", password = true, tag = "pw", keyboard = KeyboardType.Password)
        Spacer(Modifier.height(12.dp))
        // Sign In needs a non-blank email and any non-empty password, so a password made only of
        // spaces still enables the button.
        GradButton("Sign In", Modifier.fillMaxWidth().testTag("go"), enabled = !busy && email.isNotBlank() && pw.isNotEmpty()) {
            onSignIn(email, pw)
        }
        Spacer(Modifier.height(8.dp))
        OutlineButton("Continue with Google", Modifier.fillMaxWidth().testTag("google"), enabled = !busy) { onGoogle() }
        if (error != null) {
            Spacer(Modifier.height(12.dp))
            Text(error, color = p.danger, modifier = Modifier.testTag("err"))
        }
        if (notice != null) {
            Spacer(Modifier.height(12.dp))
            Text(notice, color = p.ok, modifier = Modifier.testTag("notice"))
        }
        // Toggling the reset panel also closes the kid-code panel, so at most one of the two
        // panels shows at a time.
        TextButton(onClick = { forgot = !forgot; kid = false }, modifier = Modifier.testTag("forgot")) { Text("Forgot Password?", color = p.accent) }
        if (forgot) {
            // This is remembered only while the panel is shown, so each opening starts again from
            // the current sign-in email, and edits are lost when the panel closes.
            var to by remember { mutableStateOf(email) }
            Field(to, { to = it.trim() }, "Email for the Reset Link", keyboard = KeyboardType.Email, tag = "forgot-email")
            Row {
                // Sending closes the panel before calling onForgot. The button's enabled state
                // depends only on the address being non-blank.
                TextButton({ forgot = false; onForgot(to) }, enabled = to.isNotBlank(), content = sendLinkLabel)
                TextButton({ forgot = false }, content = cancelLabel)
            }
        }
        TextButton(onClick = { kid = !kid; forgot = false }, modifier = Modifier.testTag("kid")) { Text("Sign In with a Kid Code", color = p.accent) }
        if (kid) {
            // The code also resets when its panel closes. Input is upper-cased as it is typed, so
            // onKidCode always receives capitals.
            var code by remember { mutableStateOf("") }
            OutlinedTextField(
                code, { code = it.uppercase() }, Modifier.fillMaxWidth().testTag("kid-code"),
                placeholder = sampleCodeLabel, singleLine = true,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
            )
            Row {
                TextButton({ onKidCode(code) }, Modifier.testTag("kid-go"), enabled = !busy && code.isNotBlank()) { Text("Sign In") }
                TextButton({ kid = false }, content = cancelLabel)
            }
        }
    }
}

/**
 * First run: the household's name (parents only) and the time zone, picked from the device's zones.
 */
@Composable
fun SetupScreen(parent: Boolean, busy: Boolean, error: String?, onSave: (String?, String) -> Unit) {
    val p = LocalPalette.current
    var name by remember { mutableStateOf("") }
    // This starts at the device's default zone id, so saving without opening the picker sends that
    // id.
    val tz = remember { mutableStateOf(java.util.TimeZone.getDefault().id) }
    val picking = remember { mutableStateOf(false) }
    // Only region-style ids containing a slash are offered, such as Europe/Paris. Ids under Etc,
    // such as Etc/GMT+3, and bare ids like UTC are left out. The sorted list is built once and
    // kept across recompositions.
    val zones = remember { ZoneId.getAvailableZoneIds().filter { '/' in it && !it.startsWith("Etc") }.sorted() }
    Column(Modifier.fillMaxSize().background(p.bgBrush).systemBarsPadding().imePadding().padding(24.dp).testTag("setup")) {
        Text("Set Up Your Household", color = p.text, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(16.dp))
        if (parent) {
            Field(name, { name = it }, "Household Name", tag = "household")
            Spacer(Modifier.height(8.dp))
        }
        // Tapping the zone line toggles the list. Both tz and picking are passed to each row's
        // content, and that is how a row can change the shown zone.
        Text("Time Zone: ${tz.value}", color = p.text,
            modifier = Modifier.fillMaxWidth().clickable { picking.value = !picking.value }.padding(vertical = 12.dp).testTag("tz"))
        if (picking.value) {
            // weight(1f) gives the list only the space left in the column, so the Save button
            // stays below it.
            LazyColumn(Modifier.weight(1f)) {
                items(zones.size, key = { zones[it] }, contentType = SetupScreenItemContentType({ null }, zones)) {
                    SetupScreenItemContent(zones, p, tz, picking)(this, it)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        GradButton("Save", Modifier.fillMaxWidth().testTag("setup-save"), enabled = !busy) {
            // A blank or all-space name goes out as null. The name field shows only for parents,
            // so a non-parent always saves a null name.
            onSave(name.trim().ifEmpty { null }, tz.value)
        }
        if (error != null) Text(error, color = p.danger, modifier = Modifier.padding(top = 12.dp))
    }
}
