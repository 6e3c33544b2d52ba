/*
 * Drives celebration effects. fire plays a sound, picks a card and a duration, publishes a
 * CeleShow through the show flow and vibrates. confetti publishes only a short card. Both do
 * nothing when the celebrate setting is "off", and otherwise append an entry to log. celebratedSec
 * separately keeps a per-list, per-day record in shared preferences, so each section is celebrated
 * only once a day.
 */
package com.obbetro.app

import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import kotlinx.coroutines.flow.MutableStateFlow

/** Kutlama motoru: kart gösterimi, ses ve titreşim. */
object Cele {
    /**
     * Incremented for each published show, so successive shows carry distinct numbers.
     */
    private var seq = 0L
    val show = MutableStateFlow<CeleShow?>(null)
    val log = mutableListOf<String>() // olay günlüğü

    /** Bölüm bugün zaten kutlandıysa true döner; değilse bugüne kaydedip false döner.
     *  Başka güne ait kayıtlar sıfırlanır. */
    fun celebratedSec(ctx: android.content.Context, listId: Long, secId: Long, today: String): Boolean {
        val p = ctx.getSharedPreferences("cele", android.content.Context.MODE_PRIVATE)
        val key = "cele.$listId"
        // Stored as "day|id,id". With stored "A|3,7" and today "A", secId 7 returns true and secId
        // 9 saves "A|3,7,9". With today "B", secId 9 saves "B|9".
        val cur = (p.getString(key, "") ?: "").split("|", limit = 2)
        val day = cur.getOrNull(0) ?: ""
        val processed = cur.getOrNull(1)?.split(",")?.filter { it.isNotEmpty() } ?: emptyList()
        val keep = if (day == today) processed else emptyList()
        if (keep.contains(secId.toString())) return true
        p.edit().putString(key, "$today|${(keep + secId.toString()).joinToString(",")}").apply()
        return false
    }

    fun fire(ctx: android.content.Context, b: CeleRules.Big) {
        val m = Sfx.celebrateSetting()
        if (m == "off") return
        log.add("celebrate-${b.kind}-$m")
        Synth.celebrate(ctx, b.kind, m)
        val c = CeleRules.card(b, m, (0 until 4).random())
        // Section cards last 2200 ms in any mode. Other kinds last 3400 ms in kid mode and 2400 ms
        // otherwise.
        val ms = if (b.kind == "section") 2200L else if (m == "kid") 3400L else 2400L
        show.value = CeleShow(seq = ++seq, big = b, mode = m,
            emoji = c?.first, phrase = c?.second, color = c?.third ?: 0, durationMs = ms)
        haptic(ctx, b.kind, m)
    }

    /** Geri sayım bitince kısa kutlama. */
    fun confetti(ctx: android.content.Context) {
        val m = Sfx.celebrateSetting()
        if (m == "off") return
        log.add("celebrate-countdown-$m")
        show.value = CeleShow(seq = ++seq, big = CeleRules.Big("countdown", "", 0),
            mode = if (m == "kid") "kid" else "adult", emoji = null, phrase = null, color = 0, durationMs = 1200)
    }

    private fun haptic(ctx: android.content.Context, kind: String, m: String) {
        runCatching {
            // This return leaves haptic itself, and runCatching swallows any exception from the
            // vibrator service.
            if (kind == "section" && m != "kid") return // bölüm kartı (kid hariç): titreşim yok
            val vm = if (Build.VERSION.SDK_INT >= 31)
                (ctx.getSystemService(VibratorManager::class.java)?.defaultVibrator)
            else @Suppress("DEPRECATION") (ctx.getSystemService(android.content.Context.VIBRATOR_SERVICE) as? Vibrator)
            if (vm?.hasVibrator() != true) return
            if (kind == "section")
                vm.vibrate(VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE))
            else if (m == "kid")
                // Pattern: no delay, buzz 40 ms, pause 60, buzz 40, pause 60, buzz 120. The -1
                // turns off repeating.
                vm.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 40, 60, 40, 60, 120), -1))
            else vm.vibrate(VibrationEffect.createOneShot(60, VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }
}
