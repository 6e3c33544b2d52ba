/*
 * Opens the file at uri for reading as a descriptor.
 */
package com.obbetro.app.ui

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor

private fun openPfd(ctx: Context, uri: Uri): ParcelFileDescriptor? =
    ctx.contentResolver.openFileDescriptor(uri, "r")
