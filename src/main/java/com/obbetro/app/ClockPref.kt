package com.obbetro.app

import android.content.Context
import android.text.format.DateFormat
import com.obbetro.shared.WhenParser

/** Follows the device's 12- or 24-hour clock setting for the times the app shows. */
object ClockPref {
    fun apply(c: Context) { WhenParser.h24 = DateFormat.is24HourFormat(c) }
}
