package com.obbetro.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import android.provider.Settings
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.AddRoad
import androidx.compose.material.icons.outlined.BeachAccess
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.Casino
import androidx.compose.material.icons.outlined.ConfirmationNumber
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.DirectionsBoat
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Flight
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Hotel
import androidx.compose.material.icons.outlined.Landscape
import androidx.compose.material.icons.outlined.LocalFlorist
import androidx.compose.material.icons.outlined.LocalGasStation
import androidx.compose.material.icons.outlined.LocalParking
import androidx.compose.material.icons.outlined.LocationCity
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Park
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.obbetro.app.Sfx
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.math.roundToInt
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/** Road planner helpers: date/money/label formatters over the core tables, the
 *  icon map, and the platform helpers (reduced-motion check, permissions,
 *  best-effort location). */
object RP {
    // ───────── label / format helpers ─────────
    private val DL = DateTimeFormatter.ofPattern("EEE, MMM d", Locale.US)
    /**
     * Locale.US keeps day and month names in English whatever the device language.
     */
    private val DLL = DateTimeFormatter.ofPattern("EEEE, MMMM d", Locale.US)
    private val MD = DateTimeFormatter.ofPattern("MMM d", Locale.US)
    private val HM = DateTimeFormatter.ofPattern("h:mm a", Locale.US)

    /** Day labels — "Thu, Mar 12" / long "Thursday, March 12"; the input itself when
     *  unparseable ("" for null). */
    fun dlabel(d: String?, long: Boolean = false): String =
        runCatching { LocalDate.parse(d).format(if (long) DLL else DL) }.getOrDefault(d ?: "")

    /** Date span: single day / same-month range / cross-month range. "" when no valid start. */
    fun span(t: RTrip): String {
        val a = runCatching { LocalDate.parse(t.startDay) }.getOrNull() ?: return ""
        // An unparseable end day falls back to the single-day label.
        val b = runCatching { LocalDate.parse(t.endDay) }.getOrNull() ?: return a.format(MD)
        // For example "Mar 12", "Mar 12–14", or "Mar 30 – Apr 2".
        return if (a == b) a.format(MD)
        else if (a.month == b.month) "${a.format(MD)}–${b.dayOfMonth}" else "${a.format(MD)} – ${b.format(MD)}"
    }

    /** Epoch ms → "h:mm a" in the device zone. */
    fun tsTime(ms: Long): String =
        Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).format(HM)

    /** Epoch ms → device-zone calendar day YYYY-MM-DD. */
    fun tsDay(ms: Long): String =
        Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate().toString()

    /** The stop's finish time as UTC epoch ms, or null when it doesn't parse. */
    fun doneMs(s: RStop): Long? = RoadPlanMath.utcMs(s.doneAt)

    /**
     * A null or empty code gives "No State Yet". A code missing from STATES is shown as given.
     */
    fun stateName(code: String?) = if (!code.isNullOrEmpty()) RoadCore.STATES[code] ?: code else "No State Yet"
    fun kindLabel(k: String) = RoadCore.KINDS[k]?.first ?: "Other"
    fun kindIcon(k: String) = icon(RoadCore.KINDS[k]?.second ?: "star")
    /**
     * An unknown id falls back to the last category, so CATS must not be empty.
     */
    fun catOf(id: String) = RoadCore.CATS.firstOrNull { it.id == id } ?: RoadCore.CATS.last()
    fun money(cents: Long, dec: Boolean = false) = CrewMath.money(cents, "USD", dec)
    /**
     * For example "1 stop", "0 stops", "2 stops".
     */
    fun plural(n: Int, w: String) = "$n $w${if (n == 1) "" else "s"}"

    /**
     * An empty doneAt counts as not done.
     */
    fun done(s: RStop) = !s.doneAt.isNullOrEmpty()

    // ───────── icons ─────────
    fun icon(name: String): ImageVector = when (name) {
        "beach", "palm" -> Icons.Outlined.BeachAccess
        "parking" -> Icons.Outlined.LocalParking
        "fork" -> Icons.Outlined.Restaurant
        "camera" -> Icons.Outlined.PhotoCamera
        "home" -> Icons.Outlined.Home
        "bed" -> Icons.Outlined.Hotel
        "guitar" -> Icons.Outlined.MusicNote
        "sax" -> Icons.Outlined.MusicNote
        "mountain" -> Icons.Outlined.Landscape
        "tree" -> Icons.Outlined.Park
        "bridge" -> Icons.Outlined.Landscape
        "city" -> Icons.Outlined.LocationCity
        "column" -> Icons.Outlined.AccountBalance
        "gift" -> Icons.Outlined.CardGiftcard
        "ticket" -> Icons.Outlined.ConfirmationNumber
        "car" -> Icons.Outlined.DirectionsCar
        "fuel" -> Icons.Outlined.LocalGasStation
        "dots" -> Icons.Outlined.MoreHoriz
        "star" -> Icons.Outlined.StarOutline
        "flower" -> Icons.Outlined.LocalFlorist
        "pin" -> Icons.Outlined.Place
        "road" -> Icons.Outlined.AddRoad
        "flag" -> Icons.Outlined.Flag
        "moon" -> Icons.Outlined.DarkMode
        "plane" -> Icons.Outlined.Flight
        "boat" -> Icons.Outlined.DirectionsBoat
        "bell" -> Icons.Outlined.Notifications
        "bolt" -> Icons.Outlined.Bolt
        "dice" -> Icons.Outlined.Casino
        else -> Icons.Outlined.Place
    }

    /** A trip emoji maps to its icon only while it is one of TRIP_ICONS; any other
     *  emoji gets null so the caller can show the emoji itself. No emoji defaults
     *  to the car icon. */
    fun tripIcon(t: RTrip): ImageVector? {
        // The return exits tripIcon, not just the lambda.
        t.emoji?.let { if (it !in RoadPlanMath.TRIP_ICONS) return null }
        // Here emoji is null or one of TRIP_ICONS. Names icon() doesn't know fall back to the
        // place pin.
        return icon(t.emoji ?: "car")
    }

    // ───────── platform helpers ─────────
    /** True when the OS "remove animations" toggle is on (animator duration
     *  scale 0); false when the setting can't be read. */
    fun reduced(ctx: Context): Boolean {
        val scale = runCatching {
            Settings.Global.getFloat(
                ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f
            )
        }.getOrDefault(1f)
        // Only an exact 0 counts; a slowed-down scale such as 0.5 does not.
        return scale == 0f
    }

    /** Plays the tick sound when the ding setting is on. */
    fun ding() { if (RoadStore.ding.value) Sfx.tick() }

    fun fineGranted(ctx: Context) = ContextCompat.checkSelfPermission(
        ctx, Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

    fun anyGranted(ctx: Context) = fineGranted(ctx) ||
        ContextCompat.checkSelfPermission(
            ctx, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    /** Best-effort one-shot fix at 6-decimal precision: the most accurate
     *  last-known location of the enabled providers that is at most 60s old,
     *  else a single current-location request on the first enabled provider,
     *  limited to 10s. Null without permission, location service or fix. */
    suspend fun locate(ctx: Context): Fix? {
        // For example, 37.1234567 becomes 37.123457.
        fun round6(d: Double) = Math.round(d * 1e6) / 1e6

        // Without either location permission, LocationManager is never touched.
        if (!anyGranted(ctx)) return null
        val lm = ctx.getSystemService(LocationManager::class.java) ?: return null
        // Fine granted: GPS first. Coarse only: the network tier is all there is.
        val providers = (if (fineGranted(ctx)) listOf("gps", "fused", "network")
            else listOf("network", "fused")).filter {
            // A provider the device doesn't have, or one that throws, counts as disabled.
            runCatching { lm.isProviderEnabled(it) }.getOrDefault(false)
        }
        // A provider that throws or has no cached fix is skipped. Location.time is UTC epoch ms,
        // the same base as currentTimeMillis, so the age check holds across time zones.
        val fresh = providers.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .filter { System.currentTimeMillis() - it.time <= 60_000 }
        // A lower accuracy value is a tighter radius, so the minimum is the best fix. The live
        // request runs only when no cached fix is fresh, and only on the first enabled provider;
        // with none enabled the result is null.
        val loc = fresh.minByOrNull { it.accuracy } ?: providers.firstOrNull()?.let { live ->
            withTimeoutOrNull(10_000L) {
                suspendCancellableCoroutine<Location?> { cont ->
                    val cancel = CancellationSignal()
                    // Cancelling the coroutine, including by the timeout, also cancels the
                    // platform request so it stops looking for a fix.
                    cont.invokeOnCancellation { cancel.cancel() }
                    // The callback can still arrive after the 10s timeout has cancelled the
                    // coroutine, so the isActive check keeps it from resuming a finished
                    // continuation. A null fix resumes with null, and locate then returns null.
                    LocationManagerCompat.getCurrentLocation(
                        lm, live, cancel, ContextCompat.getMainExecutor(ctx),
                    ) { if (cont.isActive) cont.resume(it) }
                }
            }
        } ?: return null
        // Accuracy is rounded to whole meters, for example 12.6 becomes 13.
        return Fix(round6(loc.latitude), round6(loc.longitude), loc.accuracy.roundToInt())
    }

    data class Fix(val lat: Double, val lng: Double, val acc: Int)
}
