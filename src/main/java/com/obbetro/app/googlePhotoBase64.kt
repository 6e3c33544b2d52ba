package com.obbetro.app

import android.graphics.BitmapFactory
import com.obbetro.app.data.Api
import com.obbetro.shared.J
import com.obbetro.shared.o
import okhttp3.Request

/**
 * Fetch the Google profile photo through the server and return it as a squared JPEG string.
 * Failures throw Api.HttpError with the server's "error" message when present.
 */
suspend fun MainActivity.googlePhotoBase64(): String {
    // execute() blocks, and nothing here moves it off the caller's thread.
    val res = app.api.http.newCall(
        app.api.headers(Request.Builder().url(app.api.base + "/api/me/google-photo")).build()
    ).execute()
    res.use {
        if (!it.isSuccessful) {
            // An empty or unparsable error body falls back to the generic message.
            val err = runCatching {
                J.parse(it.body?.string()).o()?.get("error")?.toString()
            }.getOrNull()
            throw Api.HttpError(it.code, err ?: "Couldn't get your Google photo.")
        }
        val bytes = it.body?.bytes() ?: ByteArray(0)
        // Empty or undecodable bytes give null, reported with code 0.
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw Api.HttpError(0, "Couldn't get your Google photo.")
        return squareJpeg(bmp)
    }
}
