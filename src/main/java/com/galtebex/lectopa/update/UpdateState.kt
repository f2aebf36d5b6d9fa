/*
 * Models update-check results as a closed set of three cases.
 */
package com.galtebex.lectopa.update

/** Outcome of an update check. */
sealed class UpdateState {
    data object UpToDate : UpdateState()
    data class UpdateAvailable(val latest: String, val downloadUrl: String) : UpdateState()
    /**
     * Same fields as UpdateAvailable; only the subclass type tells them apart.
     */
    data class UpdateRequired(val latest: String, val downloadUrl: String) : UpdateState()
}
