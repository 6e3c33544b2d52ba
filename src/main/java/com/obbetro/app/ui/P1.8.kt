package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.TitleCase
import com.obbetro.shared.s

/**
 * Three states: both info and error null shows loading, error without info shows the unavailable
 * heading, and non-null info shows the join form.
 */
@Composable
fun JoinScreen(
    info: Map<String, Any?>?, error: String?, busy: Boolean,
    onBack: () -> Unit,
    onPassword: (String, String, String, String) -> Unit,
    onGoogle: () -> Unit,
    onDecline: () -> Unit,
) {
    val p = LocalPalette.current
    var first by remember { mutableStateOf("") }
    var last by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var pw by remember { mutableStateOf("") }
    var pw2 by remember { mutableStateOf("") }
    var declineConfirm by remember { mutableStateOf(false) }
    val lane = s(info?.get("lane"))
    // imePadding comes before verticalScroll so the scroll area ends above the keyboard. The 24dp
    // padding comes after it, so it scrolls with the content.
    Column(
        Modifier
            .fillMaxSize()
            .background(p.bgBrush)
            .systemBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp)
            .testTag("join"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(24.dp))
        Wordmark({})
        Spacer(Modifier.height(20.dp))
        // A missing or unrecognised lane falls through to the early access heading.
        Text(
            if (info == null && error != null) "Invitation Unavailable"
            else if (lane == "people") "Share Lists on obbetro" else if (lane == "family") "Join Your Group" else "Welcome to Early Access",
            color = p.text, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold,
        )
        s(info?.get("email"))?.let { Text("Invitation for $it", color = p.muted) }
        info?.let {
            Text(
                if (lane == "people")
                    "Accept with your Google account or create a password: you get your own space, connected to the person who invited you. Already use obbetro? Sign in and accept it under Settings, My people."
                else "Accept with your Google account or create a password. You can decline without joining.",
                modifier = Modifier.padding(top = 8.dp),
                color = p.muted,
            )
        }
        Spacer(Modifier.height(16.dp))
        if (info == null && error == null) Loading()
        info?.let {
            GradButton("Join with Google", enabled = !busy, onClick = onGoogle)
            Spacer(Modifier.height(16.dp))
            Caps("Or Make a Password")
            Spacer(Modifier.height(8.dp))
            Field(
                first,
                { first = TitleCase.live(first, it).take(40) },
                "First Name",
                KeyboardType.Text,
                tag = "jfirst"
            )
            Spacer(Modifier.height(8.dp))
            Field(
                last,
                { last = TitleCase.live(last, it).take(40) },
                "Last Name",
                KeyboardType.Text,
                tag = "jlast"
            )
            Spacer(Modifier.height(8.dp))
            Field(
                phone,
                { phone = it.take(20) },
                "Phone (Optional, International Format)",
                KeyboardType.Phone,
                tag = "jphone"
            )
            Spacer(Modifier.height(8.dp))
            // Unlike the name and phone fields, the password fields have no length cap.
            Field(pw, { pw = it }, "Password (12+ Characters)", KeyboardType.Password, tag = "jpw", secret = true)
            Spacer(Modifier.height(8.dp))
            Field(pw2, { pw2 = it }, "Confirm Password", KeyboardType.Password, tag = "jpw2", secret = true)
            Spacer(Modifier.height(12.dp))
            // Only a non-blank first name and a matching password of at least 12 characters are
            // required. Last name and phone may be empty. Busy blocks repeat submits.
            OutlineButton(
                "Continue",
                Modifier.testTag("jgo"),
                enabled = !busy && first.isNotBlank() && pw.length >= 12 && pw == pw2,
                onClick = { onPassword(first, last, phone, pw) }
            )
            // Declining only opens the confirmation dialog. onDecline runs only from its confirm
            // button.
            TextButton(onClick = { declineConfirm = true }, modifier = Modifier.testTag("jdecline")) {
                Text("Decline Invitation", color = p.muted)
            }
        }
        // The error is shown whether or not info is present, so a failed submit shows below the
        // form.
        error?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = p.danger)
        }
        TextButton(onClick = onBack) { Text("Back to Sign In", color = p.accent) }
    }
    if (declineConfirm) {
        AlertDialog(
            onDismissRequest = { declineConfirm = false },
            title = { Text("Decline Invitation?", color = p.text) },
            text = { Text("You can ignore the invitation or decline to deactivate this link.", color = p.muted) },
            confirmButton = {
                DangerBtn({ declineConfirm = false; onDecline() }, Modifier.testTag("jdecline-ok")) {
                    Text("Decline")
                }
            },
            dismissButton = {
                DlgBtn({ declineConfirm = false }, primary = false) {
                    Text("Not Now")
                }
            },
            danger = true,
        )
    }
}
