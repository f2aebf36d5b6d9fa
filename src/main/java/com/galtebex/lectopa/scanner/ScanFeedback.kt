package com.galtebex.lectopa.scanner

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.galtebex.lectopa.sync.BridgePrefs

/**
 * On-device feedback for an accepted scan.
 *
 * When the `scanSound` / `scanVibration` prefs are on, a short 2.7 kHz sine tone plays
 * and the device vibrates ~40 ms.
 */
object ScanFeedback {

    /** Plays the beep + vibration now, honoring the `scanSound` / `scanVibration` prefs. */
    fun onScanAccepted(context: Context) {
        // The two prefs are read separately, so either feedback can be on without the other.
        if (BridgePrefs.scanSound) playBeep()
        if (BridgePrefs.scanVibration) vibrate(context)
    }

    /** One short (~40 ms) vibration pulse (API 31+ via VibratorManager, legacy Vibrator below). */
    private fun vibrate(context: Context) {
        // Failures are swallowed, so a missing vibrator service or a rejected call never breaks
        // the scan flow.
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                @Suppress("MissingPermission")
                vm.defaultVibrator.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                val v = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                @Suppress("DEPRECATION", "MissingPermission")
                v.vibrate(40)
            }
        }
    }

    /** Synthesizes a ~90 ms, 2.7 kHz sine tone into a 44.1 kHz PCM16 mono AudioTrack, fired then freed. */
    private fun playBeep() {
        runCatching {
            val rate = 44100
            val freq = 2700.0
            // 3969 samples at 44100 Hz is 90 ms.
            val len = 3969 // ~90 ms
            // 44100 × 0.003 gives 132 samples; at least 1 is kept so the division below never uses
            // zero.
            val ramp = (rate * 0.003).toInt().coerceAtLeast(1) // ~3 ms fade in/out to avoid a click
            val samples = ShortArray(len) { i ->
                val env = when {
                    i < ramp -> i.toDouble() / ramp
                    // The tail ramp runs down from 1 at len − ramp toward 1/ramp at the last
                    // sample.
                    i > len - ramp -> (len - i).toDouble() / ramp
                    else -> 1.0
                }
                (Math.sin(2.0 * Math.PI * i * freq / rate) * env * Short.MAX_VALUE).toInt().toShort()
            }
            // The buffer size is in bytes: 2 bytes for each 16-bit sample, so 7938 here.
            val track = AudioTrack(
                AudioManager.STREAM_MUSIC, rate,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                samples.size * 2, AudioTrack.MODE_STATIC
            )
            // In static mode the data must be written before play is called.
            track.write(samples, 0, samples.size)
            // Release the track the moment it finishes playing (a one-shot beep, no reuse).
            track.setNotificationMarkerPosition(len)
            track.setPlaybackPositionUpdateListener(object : AudioTrack.OnPlaybackPositionUpdateListener {
                override fun onMarkerReached(t: AudioTrack?) { runCatching { t?.release() } }
                override fun onPeriodicNotification(t: AudioTrack?) {}
            })
            track.play()
        }
    }
}
