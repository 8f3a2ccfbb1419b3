package com.example.turbo

/** Pieza del trazado: desde la distancia [at], centro de la vía y número de carriles. */
class RoadPiece(val at: Float, val center: Float, val lanes: Int)
