package com.example.turbo

/** Trazado de un tramo: piezas con centro y número de carriles, o centros de un mapa real. */
class Road(private val pieces: List<RoadPiece>, private val centers: FloatArray? = null) {

    /** Centro de la vía en una distancia (suavizado entre piezas). */
    fun center(z: Float): Float {
        // Mapas reales: centros del trazado real cada 40 unidades; el ancho sigue a las piezas.
        centers?.let {
            // Centers sit 40 units apart, so z=100 gives pos 2.5 and blends centers[2] and
            // centers[3] equally.
            val pos = (z / 40f).coerceIn(0f, it.size - 1f)
            // Capping at size-2 keeps i+1 in range at or past the last sample, where f then
            // reaches 1.
            val i = pos.toInt().coerceAtMost(it.size - 2)
            val f = pos - i
            return it[i] * (1f - f) + it[i + 1] * f
        }
        val idx = pieceIndex(z)
        val cur = pieces[idx]
        if (idx == 0) return cur.center
        val f = ((z - cur.at) / TRANSITION).coerceIn(0f, 1f)
        // Smoothstep eases over TRANSITION units after the piece starts: f=0.25 gives s≈0.156, and
        // f=0.5 gives 0.5.
        val s = f * f * (3f - 2f * f)
        return pieces[idx - 1].center * (1f - s) + cur.center * s
    }

    /** Semi-ancho de la vía en una distancia; cada carril mide 13. */
    fun halfWidth(z: Float): Float {
        val idx = pieceIndex(z)
        val cur = pieces[idx]
        if (idx == 0) return cur.lanes * 13f / 2f
        val f = ((z - cur.at) / TRANSITION).coerceIn(0f, 1f)
        val s = f * f * (3f - 2f * f)
        return (pieces[idx - 1].lanes * 13f / 2f) * (1f - s) +
            (cur.lanes * 13f / 2f) * s
    }

    fun left(z: Float): Float = center(z) - halfWidth(z)
    fun right(z: Float): Float = center(z) + halfWidth(z)

    fun lanes(z: Float): Int {
        val idx = pieceIndex(z)
        val cur = pieces[idx]
        // On the first piece prev is cur itself, so the minimum is its own count.
        val prev = pieces[(idx - 1).coerceAtLeast(0)]
        // en una transición usamos la vía MÁS ESTRECHA
        return if (z - cur.at < TRANSITION) minOf(cur.lanes, prev.lanes) else cur.lanes
    }

    /** Posición de un carril (0-based) en una distancia: borde izquierdo + (carril+0.5)·ancho-de-carril. */
    fun laneX(z: Float, lane: Int): Float = left(z) + (lane + 0.5f) * 13f

    private fun pieceIndex(z: Float): Int {
        var idx = 0
        // Requires pieces sorted by at; any z before the second piece, negatives included, maps to
        // the first.
        while (idx + 1 < pieces.size && pieces[idx + 1].at <= z) idx++
        return idx
    }

    private fun blend(z: Float, value: (RoadPiece) -> Float): Float {
        val idx = pieceIndex(z)
        val cur = pieces[idx]
        if (idx == 0) return value(cur)
        val f = ((z - cur.at) / TRANSITION).coerceIn(0f, 1f)
        val s = f * f * (3f - 2f * f)
        return value(pieces[idx - 1]) * (1f - s) + value(cur) * s
    }

    companion object {
        const val TRANSITION = 420f
    }
}
