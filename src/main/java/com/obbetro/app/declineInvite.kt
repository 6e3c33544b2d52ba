package com.obbetro.app

import androidx.compose.runtime.MutableState
import com.obbetro.app.ui.AppLink
import com.obbetro.shared.J

internal suspend fun declineInvite(a: MainActivity, L: AppLink, notice: MutableState<String?>) {
    // A failed decline is ignored; the link is dropped regardless.
    runCatching { a.app.api.ok("POST", "/api/join/decline", J.obj("token" to (L as AppLink.Join).token)) }
    // runCatching also swallows a failed cast on a non-Join link, so this still runs.
    a.signedOutLink.value = null
    notice.value = "Invitation declined"
}
