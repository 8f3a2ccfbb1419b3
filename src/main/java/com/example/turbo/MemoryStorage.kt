/*
 * Holds integer values in a hash map that live only as long as this object.
 */
package com.example.turbo

/** Almacén simple en memoria. */
class MemoryStorage : Storage {
    private val map = HashMap<String, Int>()
    /**
     * Missing keys return the caller's default.
     */
    override fun getInt(key: String, default: Int): Int = map[key] ?: default
    override fun putInt(key: String, value: Int) {
        map[key] = value
    }
}
