/*
 * Maps a lazy-list index to the content type computed from that invite row.
 */
package com.obbetro.app.ui

private class InvitesScreenContentType(
  private val contentType: Function1<Map<String, Any?>, Any?>,
  private val items: List<Map<String, Any?>>,
) : Function1<Int, Any?> {
  override fun invoke(id: Int): Any? = contentType(items[id])
}
