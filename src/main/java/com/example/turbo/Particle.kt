package com.example.turbo

/**
 * Partícula suelta: arranca en (x,d) con velocidad (vx,vd) y una vida
 * que decae.
 */
class Particle(
    var x: Float, var d: Float,
    var vx: Float, var vd: Float,
    val kind: ParticleKind, var life: Float
) {
    /**
     * Fixed at the starting life while life itself decays.
     */
    val maxLife: Float = life  // vida inicial
}

/** Clases de partícula. */
enum class ParticleKind { FIRE, SMOKE, SPARK, STAR }
