/*
 * Hands out the activity's screen navigation as a function taking a Screen, bound here.
 */
package com.obbetro.app

import com.obbetro.app.ui.Screen

internal val MainActivity.goRef: (Screen) -> Unit get() = this::go
