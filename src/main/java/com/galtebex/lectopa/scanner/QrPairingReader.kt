package com.galtebex.lectopa.scanner

import com.galtebex.lectopa.panapos.PanaposQr
import com.galtebex.lectopa.panapos.PanaposTarget
import com.galtebex.lectopa.protocol.PairingQrCodec
import com.galtebex.lectopa.protocol.PairingQrPayload

/**
 * Parses a detected QR into a pairing payload and buckets it into four outcomes.
 *
 * Pairing parsing itself is [PairingQrCodec.decode]; this adds the operational rule that an expired
 * payload must NOT start a pairing attempt.
 */
object QrPairingReader {

    sealed class Result {
        /** Payload parsed, structurally complete, and still inside the pairing window. */
        data class Ok(val payload: PairingQrPayload) : Result()

        /**
         * Payload parsed/valid but expired. Carries the payload so the UI can tell a stale code
         * apart from an unreadable one.
         */
        data class Expired(val payload: PairingQrPayload) : Result()

        /** Not a pairing QR: non-QR format, undecodable, or structurally invalid. */
        data object NotPairingQr : Result()

        /** Not a pairing QR but a Panapos code; carries the parsed target. */
        data class Panapos(val target: PanaposTarget) : Result()
    }

    /**
     * @param nowSec current Unix time in seconds (default = now).
     */
    fun parse(detection: DetectedBarcode, nowSec: Long = System.currentTimeMillis() / 1000): Result {
        // Only QR_CODE reads are considered, so a Panapos code in any other format also yields
        // NotPairingQr.
        if (detection.format != "QR_CODE") return Result.NotPairingQr

        // Throwable is caught here, so any decode failure, not only a parse error, falls through
        // to the Panapos check.
        val payload = try {
            PairingQrCodec.decode(detection.code)
        } catch (e: Throwable) {
            // Not a pairing QR — still accept a Panapos QR.
            val target = PanaposQr.parse(detection.code) ?: return Result.NotPairingQr
            return Result.Panapos(target)
        }

        // A decode can succeed yet be missing pairing fields -> not usable.
        if (!payload.isStructurallyValid()) return Result.NotPairingQr

        // Expiry is checked after validity, so Expired always holds a structurally complete
        // payload.
        return if (payload.isExpired(nowSec)) Result.Expired(payload) else Result.Ok(payload)
    }
}
