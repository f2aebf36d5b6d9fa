package com.galtebex.lectopa.ui.viewmodel

/** Estados de la activación por código. */
sealed interface ActivationUiState {
    data object Idle : ActivationUiState
    data object Loading : ActivationUiState
    /**
     * Carries the SKU from the activation response, already saved to license storage before this
     * state is set.
     */
    data class Success(val sku: String) : ActivationUiState
    data class Error(val message: String) : ActivationUiState
}
