/*
 * Builds the eight stage road layouts and collects them, with their per-stage settings, into
 * `all`. Each layout is a list of (part, center, lanes) triples that `road` turns into
 * `RoadPiece`s and pairs with that stage's centers from `RealMaps`. When those centers are
 * non-null, `Road.center` follows them, while width and lane count still come from the pieces.
 * Each layout passes its own stage number, so layout and map entry stay matched.
 */
package com.example.turbo

/** Perfiles de trazado: triples (parte del tramo, centro, carriles). */
object Stages {

    /**
     * `part` is scaled by 4000 into a distance along the stage. For example, 1.8 puts that piece's
     * start at 7200. Triples must ascend by part and start at 0.0, because `Road.pieceIndex` scans
     * forward and treats the first piece as covering everything before the second. `stage` is
     * 1-based, so stage 1 reads `RealMaps.stages[0]`, and a number outside that list throws. With
     * sabana's pieces at 0, 7200 and 8800, `lanes(7300)` gives min(4, 3) = 3 while the 420-unit
     * transition lasts.
     */
    private fun road(stage: Int, vararg p: Triple<Float, Float, Int>) = Road(
        // piezas {part, center, lanes}; la parte se escala por 4000 y los mapas reales
        // añaden su trazado exacto
        p.map { (part, center, lanes) ->
            RoadPiece(part * 4000f, center, lanes)
        },
        RealMaps.stages[stage - 1].centers
    )

    // Tramo 1 — Madrid
    private val sabana = road(1, Triple(0.0f, 50f, 4), Triple(1.8f, 50f, 3), Triple(2.2f, 50f, 4), Triple(3.2f, 50f, 3), Triple(3.6f, 50f, 4))

    // Tramo 2 — Chipaque
    private val viaAlLlano = road(2, Triple(0.0f, 50f, 4), Triple(0.5f, 42f, 3), Triple(1.0f, 56f, 3), Triple(1.5f, 46f, 3), Triple(2.0f, 56f, 3), Triple(2.5f, 40f, 3), Triple(3.0f, 54f, 2), Triple(3.5f, 46f, 3), Triple(4.1f, 50f, 4))

    // Tramo 3 — Acacías
    private val llano = road(3, Triple(0.0f, 50f, 4), Triple(1.2f, 46f, 4), Triple(2.2f, 54f, 3), Triple(3.0f, 50f, 4), Triple(3.8f, 48f, 3), Triple(4.3f, 50f, 4))

    // Tramo 4 — Rovira
    private val cafetera = road(4, Triple(0.0f, 50f, 3), Triple(0.5f, 42f, 3), Triple(1.0f, 56f, 2), Triple(1.5f, 44f, 3), Triple(2.0f, 58f, 2), Triple(2.5f, 42f, 2), Triple(3.0f, 54f, 3), Triple(3.5f, 46f, 2), Triple(4.0f, 50f, 3))

    // Tramo 5 — Girardot
    private val puenteMagdalena = road(5, Triple(0.0f, 50f, 4), Triple(0.6f, 50f, 3), Triple(1.3f, 44f, 3), Triple(1.9f, 50f, 2), Triple(2.5f, 56f, 3), Triple(3.1f, 50f, 2), Triple(3.6f, 50f, 3), Triple(4.2f, 50f, 4))

    // Tramo 6 — Melgar
    private val melgar = road(6, Triple(0.0f, 50f, 4), Triple(1.0f, 50f, 3), Triple(1.6f, 50f, 4), Triple(2.4f, 50f, 3), Triple(3.0f, 50f, 2), Triple(3.4f, 50f, 3), Triple(3.8f, 50f, 4))

    // Tramo 7 — La Línea
    private val laLinea = road(7, Triple(0.0f, 50f, 3), Triple(0.4f, 60f, 3), Triple(0.9f, 42f, 2), Triple(1.3f, 56f, 3), Triple(1.8f, 38f, 3), Triple(2.3f, 54f, 2), Triple(2.8f, 62f, 3), Triple(3.3f, 44f, 2), Triple(3.8f, 52f, 3), Triple(4.4f, 46f, 2), Triple(4.9f, 50f, 3))

    // Tramo 8 — Santa Marta
    private val troncalCaribe = road(8, Triple(0.0f, 50f, 4), Triple(0.6f, 58f, 3), Triple(1.2f, 44f, 3), Triple(1.8f, 56f, 3), Triple(2.4f, 46f, 2), Triple(3.0f, 58f, 3), Triple(3.6f, 44f, 3), Triple(4.2f, 52f, 2), Triple(4.6f, 50f, 3))

    /**
     * Kotlin initializes object properties in declaration order, so this list must stay below the
     * layout vals it references; otherwise they would still be null here. Only stage 7 sets
     * `mountain`; the others leave it at its default.
     */
    val all: List<StageDef> = listOf(
        StageDef(1, "Madrid", "Cundinamarca", "La Sabana de las flores", Theme.SABANA, 3.5f, sabana, trafficGap = 95f, trafficSpeed = 55f..75f, redPct = 8, bluePct = 10, truckPct = 6, oilEvery = 0f, fuelDrain = 1f),
        StageDef(2, "Chipaque", "Cundinamarca", "Bajando por la vía al Llano", Theme.MONTANA, 4.0f, viaAlLlano, trafficGap = 90f, trafficSpeed = 55f..78f, redPct = 10, bluePct = 14, truckPct = 8, oilEvery = 0f, fuelDrain = 1f),
        StageDef(3, "Acacías", "Meta", "Rectas largas en los Llanos", Theme.LLANO, 4.5f, llano, trafficGap = 85f, trafficSpeed = 62f..88f, redPct = 12, bluePct = 16, truckPct = 10, oilEvery = 1200f, fuelDrain = 1.05f),
        StageDef(4, "Rovira", "Tolima", "Curvas entre cafetales", Theme.CAFETAL, 4.2f, cafetera, trafficGap = 82f, trafficSpeed = 55f..80f, redPct = 14, bluePct = 16, truckPct = 8, oilEvery = 900f, fuelDrain = 1.05f),
        StageDef(5, "Girardot", "Cundinamarca", "El puente sobre el río Magdalena", Theme.RIO, 4.2f, puenteMagdalena, trafficGap = 72f, trafficSpeed = 62f..90f, redPct = 18, bluePct = 20, truckPct = 10, oilEvery = 1000f, fuelDrain = 1.1f),
        StageDef(6, "Melgar", "Tolima", "La ciudad de las piscinas", Theme.MELGAR, 4.0f, melgar, trafficGap = 66f, trafficSpeed = 62f..92f, redPct = 20, bluePct = 22, truckPct = 12, oilEvery = 900f, fuelDrain = 1.15f),
        StageDef(7, "La Línea", "Tolima", "Curvas y niebla en el alto de la cordillera", Theme.MONTANA, 4.5f, laLinea, trafficGap = 66f, trafficSpeed = 62f..92f, redPct = 24, bluePct = 24, truckPct = 14, oilEvery = 600f, fuelDrain = 1.2f, mountain = true),
        StageDef(8, "Santa Marta", "Magdalena", "¡Hasta el mar Caribe!", Theme.COSTA, 4.8f, troncalCaribe, trafficGap = 60f, trafficSpeed = 68f..100f, redPct = 28, bluePct = 26, truckPct = 14, oilEvery = 500f, fuelDrain = 1.25f)
    )
}
