package com.example.turbo

/**
 * Mapa de una etapa "real": centros de la carretera por segmento,
 * dos capas de asfalto (cerca y lejana), la lista de señales y el minimapa.
 */
class RealMap(
    val centers: FloatArray,                       // x de centro por segmento
    val nearLeft: String, val nearRight: String,   // asfalto cerca
    val farLeft: String, val farRight: String,     // asfalto lejano
    val signs: List<RoadSign>,
    val minimap: FloatArray,                       // puntos del minimapa
    val minimapProgress: FloatArray                // fracción de avance por punto del minimap
) {
    /** Símbolo del asfalto cerca (lado 0 izq / 1 der) en el segmento k. */
    fun near(side: Int, k: Int): Char =
        (if (side == 0) nearLeft else nearRight).getOrElse(k) { '.' }
    /** Símbolo del asfalto lejano (lado 0 izq / 1 der) en el segmento k. */
    fun far(side: Int, k: Int): Char =
        (if (side == 0) farLeft else farRight).getOrElse(k) { '.' }
}
