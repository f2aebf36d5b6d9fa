/*
 * Serializable wrapper holding one code string, encoded by kotlinx.serialization.
 */
package com.galtebex.lectopa.panapos

import kotlinx.serialization.Serializable

@Serializable
data class ScanBody(val code: String)
