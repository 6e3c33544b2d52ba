package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.shared.J

// Mint a new developer token and keep the secret returned by the server so the caller can show it.
internal suspend fun createDeveloperToken(c: Ctx, n: String, made: MutableState<String?>) {
    val r = c.w("POST", "/api/tokens", J.obj("name" to n))
    // A response without "token" sets made to null.
    made.value = r["token"]?.toString()
}
