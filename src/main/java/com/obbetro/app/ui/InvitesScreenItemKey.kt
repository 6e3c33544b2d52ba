/*
 * Gives the lazy-list key for a position by applying key to that invite row.
 */
package com.obbetro.app.ui

private class InvitesScreenItemKey(
  private val key: Function1<Map<String, Any?>, Any>,
  private val items: List<Map<String, Any?>>,
) : Function1<Int, Any> {
  override fun invoke(id: Int): Any = key(items[id])
}
