package com.obbetro.app.ui

// Default content type for the workers list items: none.
object CrewWorkersItemKey : (Any?) -> Nothing? {
  /**
   * Returns null for every item, whatever is passed in.
   */
  override fun invoke(item: Any?): Nothing? = null
}
