package com.galtebex.lectopa.protocol

import kotlinx.serialization.json.Json

// Protocol version this build speaks.
const val PROTOCOL_VERSION: Int = 2

// Message subtypes are told apart by the "type" field. Unknown keys are
// ignored, and default values and nulls are left off the wire.
val lectopaJson: Json = Json {
    classDiscriminator = "type"
    ignoreUnknownKeys = true
    // Peers must agree on defaults, since omitted fields decode to the receiver's.
    encodeDefaults = false
    explicitNulls = false
}
