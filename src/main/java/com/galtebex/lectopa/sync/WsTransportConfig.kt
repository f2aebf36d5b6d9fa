/*
 * Holds a WebSocket endpoint and builds its ws or wss URL, ending in a slash.
 */
package com.galtebex.lectopa.sync

internal data class WsTransportConfig(
  val host: String,
  val port: Int,
  val secure: Boolean = false
) {
  fun toUrl(): String {
    val scheme = if (secure) "wss" else "ws"
    return "$scheme://$host:$port/"
  }
}
