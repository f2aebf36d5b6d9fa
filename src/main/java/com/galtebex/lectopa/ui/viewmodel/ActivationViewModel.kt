/*
 * Turns a typed activation code into a stored license. The code is normalised and its format
 * checked locally, then sent with the device's identity to the license server, and the returned
 * token is saved. Progress and outcome reach the UI only through state, which goes from Idle to
 * Loading and then to Success or Error. activate suspends, so the caller supplies the coroutine.
 */
package com.galtebex.lectopa.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import com.galtebex.lectopa.license.ActivateRequest
import com.galtebex.lectopa.license.ActivationCodeValidator
import com.galtebex.lectopa.license.ActivationResult
import com.galtebex.lectopa.license.DeviceFingerprint
import com.galtebex.lectopa.license.LicenseHttpClient
import com.galtebex.lectopa.license.LicenseStorage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ActivationViewModel(
    private val baseUrl: String = "https://licensing.example",
) : ViewModel() {

    /**
     * Only this class writes the mutable flow; state exposes a read-only view of it.
     */
    private val _state = MutableStateFlow<ActivationUiState>(ActivationUiState.Idle)
    val state: StateFlow<ActivationUiState> = _state.asStateFlow()

    private val http = LicenseHttpClient(baseUrl)

    /**
     * Valida el código, lo activa en el servidor y persiste la licencia.
     */
    suspend fun activate(context: Context, rawCode: String) {
        val code = ActivationCodeValidator.normalise(rawCode)
        // A malformed code sets Error before Loading, so no request is sent.
        if (!ActivationCodeValidator.isValid(code)) {
            _state.value = ActivationUiState.Error("Código con formato inválido")
            return
        }
        _state.value = ActivationUiState.Loading
        val result = http.activate(
            ActivateRequest(
                code = code,
                "phone",
                fingerprint = DeviceFingerprint.compute(context),
                deviceName = DeviceFingerprint.deviceDisplayName(),
                osInfo = DeviceFingerprint.osInfoString(),
            ),
        )
        when (result) {
            is ActivationResult.Ok -> {
                // The license is saved before Success is published, so an observer reacting to
                // Success can already read it.
                LicenseStorage.create(context).save(
                    token = result.response.licenseToken,
                    sku = result.response.sku,
                    code = code,
                    issuedAt = result.response.issuedAt,
                )
                _state.value = ActivationUiState.Success(result.response.sku)
            }
            is ActivationResult.Rejected -> {
                // The server's error code is shown as a Spanish message.
                _state.value = ActivationUiState.Error(mapErrorCode(result.error))
            }
            ActivationResult.NoNetwork -> {
                _state.value = ActivationUiState.Error("Sin conexión")
            }
            is ActivationResult.Unknown -> {
                // An unexpected HTTP status is shown as is; for example, 503 becomes "Error 503".
                _state.value = ActivationUiState.Error("Error ${result.httpCode}")
            }
        }
    }

    /**
     * Any server code not listed here, such as a new one, shows "Error desconocido".
     */
    private fun mapErrorCode(code: String): String = when (code) {
        "INVALID_CODE" -> "Código inválido"
        "EXPIRED" -> "Código expirado"
        "ALREADY_BOUND" -> "Ya vinculado a otro dispositivo"
        "LIMIT_REACHED" -> "Límite de dispositivos alcanzado"
        else -> "Error desconocido"
    }
}
