package com.obbetro.app

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

/** A photo cut to its centre square, scaled to at most 512 px, as a base64 JPEG. */
fun squareJpeg(bmp: Bitmap): String {
    val side = minOf(bmp.width, bmp.height)
    val sq = Bitmap.createBitmap(bmp, (bmp.width - side) / 2, (bmp.height - side) / 2, side, side)
    val out = if (side > 512) Bitmap.createScaledBitmap(sq, 512, 512, true) else sq
    val bytes = ByteArrayOutputStream().also { out.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
    return Base64.encodeToString(bytes, Base64.NO_WRAP)
}
