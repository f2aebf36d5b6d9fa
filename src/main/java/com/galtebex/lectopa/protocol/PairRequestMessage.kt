/*
 * Serializable pair_request message holding phone_pub, token and device_name strings; only token
 * keeps its property name as its JSON key.
 */
package com.galtebex.lectopa.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("pair_request")
data class PairRequestMessage(
  @SerialName("phone_pub")
  val phonePub: String,
  val token: String,
  @SerialName("device_name")
  val deviceName: String,
) : LectopaMessage {
  override val type: String
    get() = "pair_request"
}
