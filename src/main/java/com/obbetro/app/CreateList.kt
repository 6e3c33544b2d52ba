/*
 * Creates a list, then opens the list the server returns.
 */
package com.obbetro.app

import com.obbetro.shared.o

suspend fun MainActivity.createList(body: Map<String, Any?>) {
  val res = w("POST", "/api/lists", body)
  res["list"].o()?.let { openList(it) }
}
