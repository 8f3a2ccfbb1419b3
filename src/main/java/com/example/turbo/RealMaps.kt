// PLACEHOLDER DATA: the surveyed road maps of the eight stages are missing. Each stage gets a
// plain generated centre line (a gentle curve, one sample every 40 units), empty asphalt layers,
// no signs and an empty minimap.
package com.example.turbo

import kotlin.math.sin

/** Señal de la vía en un mapa real. */
class RoadSign

/** Mapas reales de las etapas, en orden de etapa. */
object RealMaps {
    val stages: List<RealMap> = List(8) { stage ->
        RealMap(
            FloatArray(500) { k -> 50f + 6f * sin(k / 8f + stage) },
            "", "", "", "",
            emptyList(),
            FloatArray(0),
            FloatArray(0),
        )
    }
}
