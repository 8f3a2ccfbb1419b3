package com.example.turbo

/** Paisaje de una etapa: fondo y música. */
enum class Theme { SABANA, MONTANA, LLANO, CAFETAL, RIO, MELGAR, COSTA }

/**
 * Una etapa. Stages.kt names the seven traffic settings rivalBase … windRate; Game reads the same
 * values as trafficGap, trafficSpeed, redPct, bluePct, truckPct, oilEvery (0: no oil) and fuelDrain.
 */
class StageDef(
    val number: Int,
    val name: String,
    val region: String,
    val subtitle: String,
    val theme: Theme,
    val km: Float,
    val road: Road,
    rivalBase: Float,
    rivalSurge: ClosedFloatingPointRange<Float>,
    rampMax: Int,
    curveMax: Int,
    shoulderRate: Int,
    windMax: Float,
    windRate: Float,
    val mountain: Boolean = false,
) {
    /** Road length, at the 4000-per-km scale Stages places its pieces on. */
    val length: Float = km * 4000f
    val trafficGap: Float = rivalBase
    val trafficSpeed: ClosedFloatingPointRange<Float> = rivalSurge
    val redPct: Int = rampMax
    val bluePct: Int = curveMax
    val truckPct: Int = shoulderRate
    val oilEvery: Float = windMax
    val fuelDrain: Float = windRate
}
