package com.example.turbo

/** El carro del jugador: posición (x, d), velocidades, giro por aceite y explosión. */
class PlayerCar {
    var d = 0f
    var x = 50f
    var speed = 0f
    var vx = 0f
    var tilt = 0f
    var angle = 0f
    var spinTime = 0f
    var spinDir = 1f
    var invuln = 0f
    var exploded = false

    // Narrower than a 13-wide lane.
    val w = 8f
    val h = 14f
}
