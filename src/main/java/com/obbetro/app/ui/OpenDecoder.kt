package com.obbetro.app.ui

import android.content.Context
import android.graphics.BitmapRegionDecoder
import android.net.Uri

/** Region decoder over the image at [uri], used to read tall images in slices. */
private fun openDecoder(ctx: Context, uri: Uri): BitmapRegionDecoder? =
    ctx.contentResolver.openInputStream(uri)!!.use { BitmapRegionDecoder.newInstance(it, false) }
