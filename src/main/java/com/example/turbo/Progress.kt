package com.example.turbo

/** Progreso guardado: etapa más alta alcanzada y mejor puntaje, escritos al instante en [store]. */
class Progress(private val store: Storage) {
    /** Highest stage reached; 1 when nothing is saved. */
    var unlocked: Int
        get() = store.getInt("unlocked", 1)
        set(value) = store.putInt("unlocked", value)

    /** Best score; 0 when nothing is saved. */
    var best: Int
        get() = store.getInt("best", 0)
        set(value) = store.putInt("best", value)
}
