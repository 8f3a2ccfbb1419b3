package com.example.turbo

/** Almacén de enteros con clave (preferencias en la app, memoria en pruebas). */
interface Storage {
    fun getInt(key: String, default: Int): Int
    fun putInt(key: String, value: Int)
}
