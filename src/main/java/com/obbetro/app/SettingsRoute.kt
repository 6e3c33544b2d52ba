package com.obbetro.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import com.obbetro.app.ui.Ctx
import com.obbetro.app.ui.SettingsScreen

/** Settings. */
@Composable
internal fun MainActivity.SettingsRoute(c: Ctx) {
    val waiting = app.repo.waiting.collectAsState()
    SettingsScreen(app.session.user, waiting.value, { back() }) { signOut() }
}
