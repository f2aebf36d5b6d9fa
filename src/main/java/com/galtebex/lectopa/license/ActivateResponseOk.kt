package com.galtebex.lectopa.license

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// --- DTO de respuesta. Los nombres JSON van en snake_case. ---

@Serializable
data class ActivateResponseOk(
    val ok: Boolean,
    @SerialName("license_token") val licenseToken: String,
    val sku: String,
    @SerialName("expires_at") val expiresAt: Long? = null,
    val limits: LicenseLimits,
    @SerialName("issued_at") val issuedAt: Long,
)
