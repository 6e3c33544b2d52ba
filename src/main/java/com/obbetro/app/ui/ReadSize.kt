/*
 * Gets the image size at uri by delegating to ScanPhoto.size.
 */
package com.obbetro.app.ui

import android.content.Context
import android.net.Uri

private fun readSize(ctx: Context, uri: Uri): Pair<Int, Int> = ScanPhoto.size(ctx, uri)
