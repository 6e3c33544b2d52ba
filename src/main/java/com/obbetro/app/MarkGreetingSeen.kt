/*
 * Marks the greeting as seen; request failures are swallowed.
 */
package com.obbetro.app

import com.obbetro.shared.J

suspend fun MainActivity.markGreetingSeen() {
  runCatching {
    w("POST", "/api/help/seen", J.obj("key" to "greet"))
  }
}
