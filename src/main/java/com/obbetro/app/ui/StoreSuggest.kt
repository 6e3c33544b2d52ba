package com.obbetro.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.os.CancellationSignal
import com.obbetro.shared.J
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * Suggests a saved store from the device's location: the request body, the
 * confirmation strings and a one-shot location lookup.
 */
object StoreSuggest {
    const val CONFIRM_TITLE = "Are You Here?"
    const val PICK_YOURSELF = "OK — pick the store yourself."
    const val NOT_SHARED = "Location was not shared. Pick the store yourself."
    const val NONE_NEAR = "No saved store nearby. Pick one, or add this store (its location will be saved for next time)."
    const val NEEDS_NET = "Store suggestions need a connection."
    const val BUTTON = "Suggest Store from My Location"
    const val FINDING = "Finding nearby saved stores…"

    /** Request body carrying the current coordinates. */
    fun body(lat: Double, lng: Double): Map<String, Any?> = J.obj("lat" to lat, "lng" to lng)

    data class Hit(val id: Long, val name: String, val meters: Long)

    /**
     * Null when the response has no readable suggestion or its id can't be read; a missing name
     * becomes an empty string and missing meters become 0.
     */
    fun hit(r: Map<String, Any?>?): Hit? {
        val m = o(r?.get("suggestion")) ?: return null
        return Hit(long_(m["id"]) ?: return null, s(m["name"]) ?: "", long_(m["meters"]) ?: 0L)
    }

    fun confirmText(h: Hit) = "Looks like you're at ${h.name} (${h.meters} m away)."
    fun yes(h: Hit) = "Yes, ${h.name}"
    fun setTo(h: Hit) = "Store set to ${h.name}."
    /** The button that takes where you stand as your store. */
    fun admit() = "I'M HERE"

    /** Body for creating a store; the current coordinates are added as lat/lng when known. */
    fun newStore(name: String, here: Pair<Double, Double>?): Map<String, Any?> =
        J.obj("name" to name).also { m -> if (here != null) { m["lat"] = here.first; m["lng"] = here.second } }

    /** Do we hold coarse or fine location permission? */
    fun granted(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    /** One one-shot location; null without permission, without an enabled provider, or on timeout. */
    @Suppress("MissingPermission")
    suspend fun locate(ctx: Context): Location? {
        // The permission check comes first, which is what the MissingPermission suppression relies
        // on.
        if (!granted(ctx)) return null
        val lm = ctx.getSystemService(LocationManager::class.java) ?: return null
        // Providers are tried in this order, and the first enabled one gets the fresh request. A
        // provider whose check throws counts as disabled.
        val providers = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER, LocationManager.GPS_PROVIDER)
            .filter { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }
        // The newest last-known fix of the enabled providers, if under a minute old.
        return providers.mapNotNull { p -> runCatching { lm.getLastKnownLocation(p) }.getOrNull() }
            .filter { System.currentTimeMillis() - it.time <= 60_000 }
            .maxByOrNull { it.time }
        // Otherwise one bounded fix from the first enabled provider.
            ?: providers.firstOrNull()
                ?.let { provider ->
                    withTimeoutOrNull(10_000L) {
                        suspendCancellableCoroutine<Location?> { cont ->
                            val cts = CancellationSignal()
                            // Cancelling the coroutine, including on the 10-second timeout,
                            // cancels the platform request too.
                            cont.invokeOnCancellation { cts.cancel() }
                            // The callback runs on the main thread and may pass null. It resumes
                            // only while the coroutine is still waiting, so a result arriving
                            // after a timeout is dropped.
                            LocationManagerCompat.getCurrentLocation(lm, provider, cts, ContextCompat.getMainExecutor(ctx)) { loc ->
                                if (cont.isActive) cont.resume(loc)
                            }
                        }
                    }
                }
    }
}
