package com.galtebex.lectopa.ui.viewmodel

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel

class HistoryViewModel : ViewModel() {

    companion object {
        /** Máximo de entradas que se conservan; las más viejas se descartan al superar el límite. */
        private const val MAX = 200
    }

    /** Lista observable de historial; el primer elemento es el más reciente. */
    val entries: SnapshotStateList<HistoryEntry> = mutableStateListOf()

    /** Registra una entrada, quitando la más vieja si se supera el límite. */
    fun record(entry: HistoryEntry) {
        // Insert at index 0 so the newest entry stays first.
        entries.add(0, entry)
        // With MAX = 200, adding a 201st entry drops the last, oldest one, keeping the size at
        // 200.
        if (entries.size > MAX) {
            entries.removeAt(entries.size - 1)
        }
    }

    /** Limpia todo el historial. */
    fun clear() {
        entries.clear()
    }
}
