package com.obbetro.app

suspend fun MainActivity.hideList(l: Map<String, Any?>) {
  // Only sends the request; the response body is never read.
  w("DELETE", "/api/lists/${l["id"]}/hide")
}
