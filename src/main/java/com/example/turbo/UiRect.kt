package com.example.turbo

/** Rectángulo en unidades lógicas (100 de ancho). */
class UiRect(val x: Float, val y: Float, val w: Float, val h: Float) {
    fun contains(px: Float, py: Float): Boolean = contains(px, py, 0f)

    /** Like [contains], with the rectangle grown by [margin] on every side. */
    fun contains(px: Float, py: Float, margin: Float): Boolean =
        px >= x - margin && px <= x + w + margin && py >= y - margin && py <= y + h + margin
}
