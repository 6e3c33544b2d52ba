package com.obbetro.app.ui

// Default content type for lazy list items: always null.
object NullContentType : (Any?) -> Any? { override fun invoke(p: Any?): Any? = null }
