/*
 * Converts a PairingQrPayload to and from JSON text through the shared lectopaJson instance.
 */
package com.galtebex.lectopa.protocol

object PairingQrCodec {
  /**
   * Malformed or mismatched JSON makes decodeFromString throw rather than return a payload.
   */
  fun decode(json: String): PairingQrPayload {
    return lectopaJson.decodeFromString(PairingQrPayload.serializer(), json)
  }

  fun encode(payload: PairingQrPayload): String {
    return lectopaJson.encodeToString(PairingQrPayload.serializer(), payload)
  }
}
