package com.galtebex.lectopa.ui.viewmodel

/** Entrada del historial local de lecturas. */
data class HistoryEntry(
    val code: String,
    val format: String,
    val tsMillis: Long,
    /** true si el código fue inyectado. */
    val injected: Boolean,
)
