package com.obbetro.app

import com.obbetro.app.ui.G02
import com.obbetro.shared.J
import com.obbetro.shared.a
import com.obbetro.shared.o

suspend fun MainActivity.clearChecked(lid: Long) {
  val res = w("POST", "/api/lists/$lid/clear-checked", J.obj())
  val ids = res["undo"].o()?.get("ids").a() ?: emptyList<Any>()
  // Nothing was cleared, so report zero and offer no undo.
  if (ids.isEmpty()) { note(G02.cleared(0)); return }
  undo(G02.cleared(ids.size)) {
    // Undo restores exactly the ids the server reported as cleared.
    w("POST", "/api/items/restore", J.obj("ids" to ids))
    note("Done items are back")
  }
}
