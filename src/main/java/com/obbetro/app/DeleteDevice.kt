/*
 * Issues a DELETE on the device path built from the given id.
 */
package com.obbetro.app

internal suspend fun MainActivity.deleteDevice(id: String) {
    w("DELETE", "/api/devices/$id")
}
