package com.example.turbo

/** Zonas táctiles de la carrera. */
enum class Zone { LEFT, RIGHT, BRAKE, TURBO, PAUSE, NONE }

/**
 * Controles táctiles en el espacio lógico de 100 de ancho: una franja de 26 abajo
 * partida en IZQ, DER, FRENO y TURBO, y el botón de pausa arriba a la derecha.
 */
class TouchLayout(viewH: Float) {
    private val top = viewH - 26f
    val left = UiRect(0f, top, 25f, 26f)
    val right = UiRect(25f, top, 25f, 26f)
    val brake = UiRect(50f, top, 25f, 26f)
    val turbo = UiRect(75f, top, 25f, 26f)
    val pause = UiRect(89f, 3f, 8f, 8f)

    fun zoneAt(x: Float, y: Float): Zone = when {
        pause.contains(x, y) -> Zone.PAUSE
        left.contains(x, y) -> Zone.LEFT
        right.contains(x, y) -> Zone.RIGHT
        brake.contains(x, y) -> Zone.BRAKE
        turbo.contains(x, y) -> Zone.TURBO
        else -> Zone.NONE
    }
}
