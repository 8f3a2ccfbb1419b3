package com.example.turbo

/** Paisaje de una etapa: fondo y música. */
enum class Theme { SABANA, MONTANA, LLANO, CAFETAL, RIO, MELGAR, COSTA }

/** Una etapa: su vía y su tráfico; oilEvery 0 es sin aceite. */
class StageDef(
    val number: Int,
    val name: String,
    val region: String,
    val subtitle: String,
    val theme: Theme,
    val km: Float,
    val road: Road,
    val trafficGap: Float,
    val trafficSpeed: ClosedFloatingPointRange<Float>,
    val redPct: Int,
    val bluePct: Int,
    val truckPct: Int,
    val oilEvery: Float,
    val fuelDrain: Float,
    val mountain: Boolean = false,
) {
    /** Road length, at the 4000-per-km scale Stages places its pieces on. */
    val length: Float = km * 4000f
}
