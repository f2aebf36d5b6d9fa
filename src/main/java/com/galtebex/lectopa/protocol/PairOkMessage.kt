/*
 * Serializable pair_ok message carrying a helper name under the helper_name key.
 */
package com.galtebex.lectopa.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("pair_ok")
data class PairOkMessage(
  @SerialName("helper_name")
  val helperName: String,
) : LectopaMessage {
  /**
   * Returns the same literal as the class SerialName.
   */
  override val type: String
    get() = "pair_ok"
}
