/*
 * Calls onOpen with the job's id unless it yields no Long.
 */
package com.obbetro.app.ui

import com.obbetro.shared.long_

class CrewJobOpenAction(
  private val job: Map<String, Any?>,
  private val onOpen: (Long) -> Unit,
) : () -> Unit {
  override fun invoke() {
    job["id"].long_()?.let(onOpen)
  }
}
