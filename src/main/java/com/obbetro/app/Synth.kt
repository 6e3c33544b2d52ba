/*
 * Builds short chimes as lists of tone specs, mixes them into 16-bit mono PCM and plays that
 * through a static AudioTrack on a new thread. tones picks a recipe from kind and style, render
 * turns that list into samples, and play checks the app switch and the ringer before counting the
 * play and doing both off the caller's thread.
 */
package com.obbetro.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import kotlin.math.abs
import kotlin.math.sin

/**
 * Synthesised earcons. PCM is generated into a buffer and played through
 * android.media.AudioTrack.
 *
 * play() is silent unless the ringer is in normal mode.
 */
object Synth {

    // Number of sounds started by play().
    @Volatile
    var plays: Int = 0


    /**
     * Sets sample positions in render and the track's rate and sleep length in play, so pitch and
     * timing stay consistent.
     */
    private const val RATE = 22050

    /**
     * Frequency in Hz, start and length in seconds, waveform name and peak gain; any type other
     * than square or triangle renders as a sine.
     */
    data class T(
        val f: Double,
        val at: Double,
        val dur: Double,
        val type: String = "sine",
        val gain: Double = 0.18,
    )

    fun tones(kind: String, style: String): List<T> {
        if (kind == "ding") return listOf(
            T(1318.5, 0.00, 0.16, "triangle", 0.20),
            T(1975.5, 0.07, 0.32, "sine", 0.14),
        )
        if (kind == "section") return listOf(
            T(880.0, 0.0, 0.25, gain = 0.12),
            T(1318.5, 0.08, 0.35, gain = 0.10),
        )
        /**
         * Any kind other than ding or section reaches here, including the list kind that celebrate
         * sends.
         */
        if (style == "kid") {
            val notes = listOf(
                523.25 to 0.00, 659.25 to 0.13, 783.99 to 0.26,
                1046.50 to 0.39, 783.99 to 0.58, 1046.50 to 0.72,
            )
            // The last note holds for 0.70 s instead of 0.18 s, so the arpeggio ends at 0.72 +
            // 0.70 = 1.42 s.
            val arp = notes.mapIndexed { i, (f, s) ->
                T(f, s, if (i == notes.lastIndex) 0.70 else 0.18, "square", 0.06)
            }
            val sparkle = listOf(1046.50, 1318.50, 1568.00).map {
                T(it, 0.72, 0.90, "triangle", 0.07)
            }
            return arp + sparkle
        }
        val t = mutableListOf<T>()
        /**
         * Four notes start 0.07 s apart, the fourth at 0.21 s.
         */
        listOf(523.25, 659.25, 783.99, 1046.50).forEachIndexed { i, f ->
            t += T(f, 0.07 * i, 0.9, gain = 0.13)
        }
        t += T(2093.0, 0.30, 1.2, "triangle", 0.04)
        return t
    }

    fun render(ts: List<T>): ShortArray {
        // maxOf throws on an empty list; every branch of tones returns at least two tones. For
        // ding: max(0.16, 0.39) = 0.39, plus 0.03 gives 0.42 s, so n = 9261.
        val total = ts.maxOf { it.at + it.dur }
        val n = ((total + 0.03) * RATE).toInt()
        val buf = DoubleArray(n)
        for (t in ts) {
            val s0 = (t.at * RATE).toInt()
            val len = (t.dur * RATE).toInt()
            for (i in 0 until len) {
                val idx = s0 + i
                if (idx >= n) break
                // Exponential attack over the first 264.6 samples, then an
                // exponential fade down to 0.0001, to avoid clicks at either end.
                val a = if (i < 264.6) Math.pow(t.gain / 0.0001, i / 264.6) * 0.0001 else
                    t.gain * Math.pow(0.0001 / t.gain, (i - 264.6) / (len - 264.6))
                // Phase counts from each tone's own start, so every tone begins at phase zero.
                val p = t.f * i / RATE
                val ph = p - Math.floor(p)
                val sample = when (t.type) {
                    "square" -> if (ph < 0.5) 1.0 else -1.0
                    "triangle" -> 4.0 * abs(ph - 0.5) - 1.0
                    else -> sin(2 * Math.PI * ph)
                }
                // Tones are summed, so overlapping peaks can pass 1.0 and are clipped below.
                buf[idx] += sample * a
            }
        }
        val out = ShortArray(n)
        for (i in 0 until n) {
            val v = buf[i].coerceIn(-1.0, 1.0)
            out[i] = (v * 32767).toInt().toShort()
        }
        return out
    }

    fun play(ctx: Context, kind: String, style: String) {
        // One on/off switch for the whole app.
        if (!Sfx.soundsOn()) return
        // Stay silent when the ringer is in silent or vibrate mode.
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // A null AudioManager skips the ringer check and lets the sound play.
        if (am != null && am.ringerMode != AudioManager.RINGER_MODE_NORMAL) return
        // Counted before rendering, so a play that fails later is still counted.
        plays++
        // Synthesis and playback run off the calling thread.
        Thread {
            try {
                val data = render(tones(kind, style))
                val track = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()
                    )
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(data.size * 2)
                    .build()
                // In static mode the whole buffer must be written before play; its byte size is
                // two per Short sample.
                track.write(data, 0, data.size)
                track.play()
                // Holds the track until the sound ends plus 200 ms, e.g. 9261 samples sleep 419 +
                // 200 = 619 ms.
                Thread.sleep(data.size * 1000L / RATE + 200)
                track.release()
            } catch (e: Throwable) {
                // Audio is decoration; any failure degrades to silence.
            }
        }.start()
    }

    /**
     * Every kind except section maps to the list recipe.
     */
    fun celebrate(ctx: Context, kind: String, style: String) =
        play(ctx, if (kind == "section") "section" else "list", style)
}
