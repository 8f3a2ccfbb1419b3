package com.example.turbo

import kotlin.math.abs

/** Clases de tráfico con su tamaño; los carriles miden 13. */
enum class TrafficKind(val w: Float, val h: Float) {
    YELLOW(8f, 14f), RED(8f, 14f), BLUE(8f, 14f), TRUCK(10f, 26f), FUEL(8f, 14f)
}

/** Un carro del tráfico, centrado en (x, d). */
class TrafficCar(var x: Float, var d: Float, val kind: TrafficKind, var speed: Float) {
    val w: Float get() = kind.w
    val h: Float get() = kind.h

    var vx = 0f
    var angle = 0f
    var spin = 0f
    var targetX = 0f
    var blink = 0f
    var knocked = false
    var remove = false
    var passed = false
    var changed = false

    /** Whether this car's box overlaps the box of size [w]×[h] centred on ([x], [d]). */
    fun overlaps(x: Float, d: Float, w: Float, h: Float): Boolean =
        abs(this.x - x) < (this.w + w) / 2f && abs(this.d - d) < (this.h + h) / 2f
}
