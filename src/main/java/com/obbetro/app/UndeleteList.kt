/*
 * Asks the server to restore a deleted list, ignoring the response.
 */
package com.obbetro.app

import com.obbetro.shared.J

suspend fun MainActivity.undeleteList(lid: Long) {
  w("POST", "/api/lists/$lid/undelete", J.obj())
}
