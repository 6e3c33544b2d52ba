package com.obbetro.app

import android.net.Uri
import com.obbetro.app.data.Api
import okhttp3.Request

/** Downloads the export and copies it to the document at [uri]; returns the bytes copied, or null. */
internal fun MainActivity.exportTo(uri: Uri): Long? {
    val call = app.api.http.newCall(
        app.api.headers(Request.Builder().url(app.api.base + "/api/export")).build(),
    )
    // Blocking call; use closes the response on every path, including the throw.
    return call.execute().use { resp ->
        if (!resp.isSuccessful) {
            throw Api.HttpError(
                resp.code,
                if (resp.code == 429) "One Export a Minute. Try Again Shortly." else "Export Failed",
            )
        }
        // Null if the document can't be opened or there's no body; otherwise bytes copied.
        contentResolver.openOutputStream(uri)?.use { out ->
            resp.body?.byteStream()?.copyTo(out)
        }
    }
}
