package com.obbetro.app

import com.obbetro.app.ui.Design
import com.obbetro.shared.J
import com.obbetro.shared.o

/** Apply the design and copy the preferences the API echoes back
 *  onto the session user when any of them changed. */
fun MainActivity.applyUser(meData: Map<String, Any?>?) {
  val beta = meData?.get("user").o() ?: return
  Design.from(beta)
  val stored = app.session.user?.toMutableMap() ?: return
  val keys = listOf("sounds", "celebrate", "kind", "is_parent", "design")
  // A key missing from the response reads as null, so it still forces a rewrite.
  if (keys.any { stored[it] != beta[it] }) {
    // A key absent from the response keeps its stored value.
    keys.forEach { k -> if (beta.containsKey(k)) stored[k] = beta[k] }
    app.session.userJson = J.str(stored)
  }
}
