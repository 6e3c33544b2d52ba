/*
 * Calls onOpen with the worker map's id unless it yields no Long.
 */
package com.obbetro.app.ui

import com.obbetro.shared.long_

class CrewWorkerOpenAction(
  private val worker: Map<String, Any?>,
  private val onOpen: (Long) -> Unit,
) : () -> Unit {
  override fun invoke() {
    worker["id"].long_()?.let(onOpen)
  }
}
