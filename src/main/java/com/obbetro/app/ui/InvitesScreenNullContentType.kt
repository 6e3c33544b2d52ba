/*
 * Content-type function that returns null for any item, so all rows share one type.
 */
package com.obbetro.app.ui

private object InvitesScreenNullContentType : Function1<Any, Any?> {
  override fun invoke(item: Any): Any? = null
}
