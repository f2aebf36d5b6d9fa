/*
 * Holds the constant string names that each screen is navigated under.
 */
package com.galtebex.lectopa.ui

object Routes {
  const val WELCOME = "welcome"
  const val ACTIVATION = "activation"
  const val PAIRING = "pairing"
  const val SCAN = "scan"
  const val HISTORY = "history"
  const val SETTINGS = "settings"
}
