/*
 * Function object that returns null for any argument it gets.
 */
package com.obbetro.app.ui

object NotesItemsContentType : (Any) -> Nothing? { override fun invoke(it: Any) = null }
