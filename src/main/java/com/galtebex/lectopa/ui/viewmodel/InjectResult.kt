package com.galtebex.lectopa.ui.viewmodel

/** Resultado de inyectar un escaneo. */
enum class InjectResult { OK, FAILED }
