/*
 * Click action that reads the item's id through long_ and calls onMove with it, doing nothing when
 * no id is read.
 */
package com.obbetro.app.ui

import com.obbetro.shared.long_

private class MoveDialogMoveAction(
  private val item: Map<String, Any?>,
  private val onMove: Function1<Long, Unit>,
) : Function0<Unit> {
  override operator fun invoke() {
    val id = long_(item["id"])
    if (id != null) {
      onMove.invoke(id)
    }
  }
}
