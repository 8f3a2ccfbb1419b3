package com.example.turbo

/** Texto flotante (p. ej. "+GASOLINA") que sube y se desvanece en un segundo. */
class FloatText(val x: Float, var d: Float, val text: String, val color: Int) {
    var life = 1f
}
