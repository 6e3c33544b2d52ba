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

/**
 * Holds both password entries locally and passes only the first to onReset. The second entry is
 * used only for the match check.
 */
@Composable
fun ResetScreen(busy: Boolean, error: String?, onBack: () -> Unit, onReset: (String) -> Unit) {
    val p = LocalPalette.current
    // Plain remember, not rememberSaveable, so both entries are cleared when the activity is
    // recreated, for example on rotation.
    var pw by remember { mutableStateOf("") }
    var pw2 by remember { mutableStateOf("") }
    // imePadding comes after systemBarsPadding so the keyboard inset counts only the part not
    // already covered by the system bars.
    Column(
        Modifier
            .fillMaxSize()
            .background(p.bgBrush)
            .systemBarsPadding()
            .imePadding()
            .padding(24.dp)
            .testTag("reset"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(24.dp))
        Wordmark({})
        Spacer(Modifier.height(20.dp))
        Text("Reset Password", color = p.text, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(16.dp))
        Field(pw, { pw = it }, "New Password (12+ Characters)", password = true, tag = "rpw",
            keyboard = KeyboardType.Password)
        Spacer(Modifier.height(8.dp))
        Field(pw2, { pw2 = it }, "Confirm Password", password = true, tag = "rpw2",
            keyboard = KeyboardType.Password)
        Spacer(Modifier.height(12.dp))
        // Enabled only when idle, the password has 12+ characters and both entries match
        GradButton(
            "Continue", Modifier.testTag("rgo"),
            enabled = !busy && pw.length >= 12 && pw == pw2,
        ) { onReset(pw) }
        // A non-null empty string still adds the spacer and an empty line.
        if (error != null) {
            Spacer(Modifier.height(12.dp))
            Text(error, color = p.danger)
        }
        // Not gated on busy, so the user can leave mid-request.
        TextButton(onClick = onBack) { Text("Back to Sign In", color = p.accent) }
    }
}
